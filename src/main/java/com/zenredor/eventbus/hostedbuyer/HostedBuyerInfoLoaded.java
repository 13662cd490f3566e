/*
 * Has no fields or methods; an instance holds no data at all.
 */
package com.zenredor.eventbus.hostedbuyer;

public class HostedBuyerInfoLoaded {
}
