package com.sx.sporeaimod;

/** Why a unit is deployed: for the player who asked (PERSONAL) or for a war campaign (WAR). */
public enum DeploymentPurpose {
    PERSONAL, WAR;

    public static DeploymentPurpose parse(String name) {
        return "WAR".equals(name) ? WAR : PERSONAL;
    }
}
