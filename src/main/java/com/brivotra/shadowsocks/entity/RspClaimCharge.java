/*
 * Wraps the charge object; paid stays false unless the answer sets it true.
 */
package com.brivotra.shadowsocks.entity;

import java.io.Serializable;

/**
 * The state of a charge after claiming it with the store's receipt.
 */
public class RspClaimCharge extends RspBase {
    public Charge charge;

    public static class Charge implements Serializable {
        public boolean paid;
    }
}
