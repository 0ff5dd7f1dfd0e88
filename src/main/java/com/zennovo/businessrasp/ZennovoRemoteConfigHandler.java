/*
 * Declares an empty type with no fields or behavior of its own.
 */
package com.zennovo.businessrasp;

public final class ZennovoRemoteConfigHandler {
}
