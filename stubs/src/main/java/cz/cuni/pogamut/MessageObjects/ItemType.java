// Stand-in for the bot platform's enum ItemType: the kind of a weapon or pickup.
package cz.cuni.pogamut.MessageObjects;

public enum ItemType {
    SHIELD_GUN, ASSAULT_RIFLE, BIO_RIFLE, FLAK_CANNON, ROCKET_LAUNCHER,
    MINI_HEALTH_PACK, HEALTH_PACK, SUPER_HEALTH_PACK
}
