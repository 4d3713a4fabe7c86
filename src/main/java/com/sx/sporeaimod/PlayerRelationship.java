package com.sx.sporeaimod;

/** One player's standing with one mind, handed to HiveBrain together with the tracking and affection state. */
public class PlayerRelationship {
}
