// Stand-in for the ad SDK: it shows no ad content and reaches no server.
package com.anythink.core.api;

public class ATNetworkConfirmInfo {
}
