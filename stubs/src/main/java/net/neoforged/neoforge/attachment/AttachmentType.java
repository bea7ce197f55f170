// Stand-in for NeoForge's AttachmentType (data attached to entities, saved under neoforge:attachments).
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.Tag;

public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    private final IAttachmentSerializer<Tag, T> serializer;
    private final boolean copyOnDeath;

    private AttachmentType(Builder<T> builder) {
        defaultValue = builder.defaultValue;
        serializer = builder.serializer;
        copyOnDeath = builder.copyOnDeath;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) { return new Builder<>(defaultValue); }

    public T createDefault() { return defaultValue.get(); }
    public boolean copyOnDeath() { return copyOnDeath; }

    /** The saved form, or null for an attachment that is not serializable. */
    public Tag write(Object value) {
        @SuppressWarnings("unchecked") T typed = (T) value;
        // Always hands the serializer an empty registry access, where NeoForge passes the registry
        // lookup of the level the holder is in.
        return serializer == null ? null : serializer.write(typed, RegistryAccess.EMPTY);
    }

    public T read(Tag tag) { return serializer == null ? createDefault() : serializer.read(tag, RegistryAccess.EMPTY); }

    public static class Builder<T> {
        private final Supplier<T> defaultValue;
        private IAttachmentSerializer<Tag, T> serializer;
        private boolean copyOnDeath;

        private Builder(Supplier<T> defaultValue) { this.defaultValue = defaultValue; }

        @SuppressWarnings("unchecked")
        public <S extends Tag> Builder<T> serialize(IAttachmentSerializer<S, T> serializer) {
            this.serializer = (IAttachmentSerializer<Tag, T>) serializer;
            return this;
        }

        public Builder<T> copyOnDeath() { copyOnDeath = true; return this; }

        public AttachmentType<T> build() { return new AttachmentType<>(this); }
    }
}
