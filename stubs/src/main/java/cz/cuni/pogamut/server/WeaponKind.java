// Part of the game-server stand-in (see UTServer): the weapons of the stand-in's game and how they fire.
package cz.cuni.pogamut.server;

import cz.cuni.pogamut.MessageObjects.ItemType;

enum WeaponKind {
    //               UT class name               range  melee  ammo from pickup, max  seconds between shots  damage
    SHIELD_GUN(ItemType.SHIELD_GUN, "XWeapons.ShieldGun", 100, true, 100, 100, 0.8, 35),
    ASSAULT_RIFLE(ItemType.ASSAULT_RIFLE, "XWeapons.AssaultRifle", 1500, false, 100, 200, 0.2, 7),
    BIO_RIFLE(ItemType.BIO_RIFLE, "XWeapons.BioRifle", 900, false, 20, 50, 0.5, 20),
    FLAK_CANNON(ItemType.FLAK_CANNON, "XWeapons.FlakCannon", 700, false, 15, 35, 0.9, 40),
    ROCKET_LAUNCHER(ItemType.ROCKET_LAUNCHER, "XWeapons.RocketLauncher", 2500, false, 12, 30, 0.9, 60);

    final ItemType type;
    final String className;
    final int range;
    final boolean melee;
    final int pickupAmmo;
    final int maxAmmo;
    final double refire;
    final int damage;

    WeaponKind(ItemType type, String className, int range, boolean melee, int pickupAmmo, int maxAmmo,
            double refire, int damage) {
        this.type = type;
        this.className = className;
        this.range = range;
        this.melee = melee;
        this.pickupAmmo = pickupAmmo;
        this.maxAmmo = maxAmmo;
        this.refire = refire;
        this.damage = damage;
    }

    static WeaponKind of(ItemType type) {
        return valueOf(type.name());
    }
}
