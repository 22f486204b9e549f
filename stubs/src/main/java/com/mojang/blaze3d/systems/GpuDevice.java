package com.mojang.blaze3d.systems;

/** Stand-in for the GPU device (GpuDevice). */
public class GpuDevice {

    private final CommandEncoder encoder = new CommandEncoder();

    GpuDevice() {
    }

    public CommandEncoder createCommandEncoder() {
        return this.encoder;
    }
}
