/*
 * Lists the kinds of packet send that a wrapper records for replay.
 */
package me.pm2.infiniteshops.utils.protocol;

public enum ProtocolMethod {

    SPAWN_ENTITY,
    ITEM_METADATA,
    METADATA,
    EQUIPMENT,
    DISPLAY_NAME;

}
