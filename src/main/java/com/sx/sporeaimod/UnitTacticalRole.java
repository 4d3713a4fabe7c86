package com.sx.sporeaimod;

/**
 * How a deployable unit is used: cheap filler, line troops, heavy units, ranged support, or units
 * that are always sent first. Order matters: the economy screen cycles through values() in it.
 */
public enum UnitTacticalRole {
    CHEAP_SWARM,
    STANDARD,
    ELITE,
    ARTILLERY,
    PRIORITY
}
