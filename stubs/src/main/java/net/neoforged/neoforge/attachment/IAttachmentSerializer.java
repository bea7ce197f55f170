// Stand-in for NeoForge's IAttachmentSerializer (how an attachment is saved in entity NBT).
package net.neoforged.neoforge.attachment;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;

public interface IAttachmentSerializer<S extends Tag, T> {
    T read(S tag, HolderLookup.Provider provider);

    S write(T attachment, HolderLookup.Provider provider);
}
