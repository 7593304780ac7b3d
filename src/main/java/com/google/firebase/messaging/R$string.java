/*
 * Exposes one Android string resource identifier, usable with Context.getString lookups.
 */
package com.google.firebase.messaging;

public final class R$string {
   public static final int fcm_fallback_notification_channel_label = 0x7f0d0061;
}
