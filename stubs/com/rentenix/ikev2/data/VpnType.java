// Stand-in for the strongSwan engine's profile types (the one the app uses).
package com.rentenix.ikev2.data;

public enum VpnType {
    IKEV2_EAP
}
