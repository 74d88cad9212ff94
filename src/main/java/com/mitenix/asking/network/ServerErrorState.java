/*
 * Temporary server error states; the access-token callback sends the request again when a task is
 * in the expired-token state.
 */
package com.mitenix.asking.network;

public enum ServerErrorState {
    SFSServerTempErrorState_none,
    SFSServerTempErrorState_accesstokenexpired,
    SFSServerTempErrorState_refreshtokenexpired,
    SFSServerTempErrorState_appidexpired,
    SFSServerTempErrorState_wrongtimenonce
}
