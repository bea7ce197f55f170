// Stand-in for Crônicas RP's ModAttachments (the profile attachment, saved as cronicasrp:profile).
package pt.cronicasrp;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import pt.cronicasrp.domain.CharacterProfile;

public final class ModAttachments {
    private static final DeferredRegister<AttachmentType<?>> TYPES = DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "cronicasrp");
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<CharacterProfile>> PROFILE = TYPES.register("profile",
            () -> AttachmentType.builder(() -> CharacterProfile.EMPTY).serialize(new IAttachmentSerializer<CompoundTag, CharacterProfile>() {
                @Override
                public CharacterProfile read(CompoundTag tag, HolderLookup.Provider provider) {
                    return new CharacterProfile(tag.getBoolean("created"), tag.getString("name"), tag.getLong("balance"));
                }

                @Override
                public CompoundTag write(CharacterProfile profile, HolderLookup.Provider provider) {
                    CompoundTag tag = new CompoundTag();
                    tag.putBoolean("created", profile.created());
                    tag.putString("name", profile.name());
                    tag.putInt("moneyVersion", 1);
                    tag.putLong("balance", profile.balance());
                    return tag;
                }
            }).copyOnDeath().build());

    public static void register(IEventBus modBus) { TYPES.register(modBus); }
}
