/*
 * Parses the product list; getGoods returns the list as parsed, which may be null.
 */
package com.brivotra.shadowsocks.entity;

import java.util.List;

/**
 * The products on sale.
 */
public class RspGoods extends RspBase {
    private List<GoodsInfo> goods;

    public List<GoodsInfo> getGoods() {
        return goods;
    }
}
