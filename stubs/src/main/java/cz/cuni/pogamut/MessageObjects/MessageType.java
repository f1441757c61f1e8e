// Stand-in for the bot platform's enum MessageType: the type tag of every game-server message.
package cz.cuni.pogamut.MessageObjects;

public enum MessageType {
    SELF, SPAWN, PLAYER, DELETE_FROM_BATCH, NAV, GAME_INFO,
    WEAPON, AMMO, HEALTH, ARMOR, SPECIAL,
    ADD_WEAPON, ADD_AMMO, ADD_HEALTH, ADD_ARMOR, ADD_EXTRA,
    BOT_DAMAGED, BOT_KILLED, PLAYER_KILLED, INCOMMING_PROJECTILE,
    HEAR_NOISE, HEAR_PICKUP, WALL_COLLISION, BUMPED, AUTO_TRACE_RAY, PATH
}
