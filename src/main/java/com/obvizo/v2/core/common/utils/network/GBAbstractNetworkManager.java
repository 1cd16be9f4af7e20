/*
 * Declares no members, so subclasses inherit nothing from it.
 */
package com.obvizo.v2.core.common.utils.network;

public abstract class GBAbstractNetworkManager {
}
