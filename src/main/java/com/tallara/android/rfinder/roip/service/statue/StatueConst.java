/*
 * The connection and call states that ServiceStateManager moves between; ResetStatue never accepts
 * Roam or RoipConnecting as a target.
 */
package com.tallara.android.rfinder.roip.service.statue;

public enum StatueConst {

    RFinder_Statue_Stated,
    RFinder_Statue_Initial,
    RFinder_Statue_Connecting,
    RFinder_Statue_Connected,
    RFinder_Statue_IDLE,
    RFinder_Statue_TXOn,
    RFinder_Statue_RXOn,
    RFinder_Statue_Roam,
    RFinder_Statue_Disconnect,
    RFinder_Statue_Close,
    RFinder_Statue_RoipConnecting,
    RFinder_Statue_Error

}
