package com.zk.adengine.lk_view;

import unnamed.Property;

/**
 * How particles are emitted and how they move and fade.
 */
public class ParticleConfig
{
    /**
     * Package-private, so classes of this package read the fields directly.
     */
    float emitterSize;
    Property spawnRate, speed, fadeRate;

    public ParticleConfig(float emitterSize, Property spawnRate, Property speed, Property fadeRate)
    {
        this.emitterSize = emitterSize;
        this.spawnRate = spawnRate;
        this.speed = speed;
        this.fadeRate = fadeRate;
    }
}
