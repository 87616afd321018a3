/*
 * Snapshot of device traits such as TV form, memory figures, power saving, metering, animations
 * and decoder support, with no logic of its own.
 */
package com.zennoza.player.painel

internal data class HeroTrailerDeviceState(
    val television: Boolean,
    val lowRamDevice: Boolean,
    val totalMemory: Long,
    val availableMemory: Long,
    val memoryThreshold: Long,
    val lowMemory: Boolean,
    val heapHeadroom: Long,
    val powerSave: Boolean,
    val metered: Boolean,
    val animationsEnabled: Boolean,
    val hardwareDecoder: Boolean,
    val fireTvCompatibility: Boolean = false
)
