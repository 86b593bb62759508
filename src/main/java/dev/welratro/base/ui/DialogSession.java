package dev.welratro.base.ui;

import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;

/**
 * One open menu about an entity: which entity in which dimension, the data revision and game time
 * it is valid for, the nonce its clicks must carry and the actions they may run.
 */
public record DialogSession(
        UUID entityId,
        String dimension,
        long revision,
        long expiresAt,
        UUID nonce,
        Map<String, Consumer<CompoundTag>> actions,
        boolean remote,
        DialogForm form) {}
