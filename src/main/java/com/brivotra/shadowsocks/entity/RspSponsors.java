/*
 * Carries one page of sponsor entries plus the total page count.
 */
package com.brivotra.shadowsocks.entity;

import java.util.ArrayList;

/**
 * One page of the sponsor list.
 */
public class RspSponsors extends RspBase {
    public ArrayList<SponsorInfo> sponsors;
    public int total_pages;
}
