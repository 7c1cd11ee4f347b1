package com.belmemex.mobile.util;

import com.belmemex.mobile.activity.AboutActivity;
import com.belmemex.mobile.activity.ChangePswActivity;
import com.belmemex.mobile.activity.ForgetActivity;
import com.belmemex.mobile.activity.HelpActivity;
import com.belmemex.mobile.activity.LanguageActivity;
import com.belmemex.mobile.activity.LineRouteActivity;
import com.belmemex.mobile.activity.LoginActivity;
import com.belmemex.mobile.activity.OrderListActivity;
import com.belmemex.mobile.activity.PayResultActivity;
import com.belmemex.mobile.activity.QRScannerActivity;
import com.belmemex.mobile.activity.RegisterActivity;
import com.belmemex.mobile.activity.UserInfoActivity;
import com.belmemex.mobile.route.RouteTarget;
import com.dralarex.shadowsocks.FobSs;
import com.brivotra.shadowsocks.AppConstants;

import java.util.HashMap;

/**
 * The map is rebuilt on every call, so entries reading AppConstants.memberCenterClass and
 * FobSs.sMainCls pick up those fields' current values at lookup time.
 */
public class RouteTable {

    // 路由表
    public static HashMap<String, RouteTarget> routeTable() {

        // 提前定义所有页面的路由
        HashMap<String, RouteTarget> routes = new HashMap<>();
        // 二维码扫描
        routes.put("flutter://qr", RouteTarget.of(QRScannerActivity.class));
        // 支付结果
        routes.put("flutter://payView", RouteTarget.of(PayResultActivity.class));
        // 订单历史记录
        routes.put("flutter://orderView", RouteTarget.of(OrderListActivity.class));
        // 帮助与反馈
        routes.put("flutter://help", RouteTarget.of(HelpActivity.class));
        // 关于
        routes.put("flutter://about", RouteTarget.of(AboutActivity.class));
        // 修改密码
        routes.put("flutter://changePasswordView", RouteTarget.of(ChangePswActivity.class));
        // 找回密码
        routes.put("flutter://findPasswordView", RouteTarget.of(ForgetActivity.class));
        // 用户信息
        routes.put("flutter://user", RouteTarget.of(UserInfoActivity.class));
        // 注册页
        routes.put("flutter://register", RouteTarget.of(RegisterActivity.class));

        // Like every entry, this target carries no bundle, extras or flags, so the Activity starts
        // without arguments.
        routes.put("flutter://login", RouteTarget.of(LoginActivity.class));

        // 升级页，支持动态切换
        routes.put("flutter://subscriptionGoodsView", RouteTarget.of(AppConstants.memberCenterClass));
        // 购买页
        routes.put("flutter://goodsView", RouteTarget.of(FobSs.sMainCls));

        // chooseLanguageView and lineView open fixed Activity classes, unaffected by those fields.
        routes.put("flutter://chooseLanguageView", RouteTarget.of(LanguageActivity.class));

        routes.put("flutter://lineView", RouteTarget.of(LineRouteActivity.class));

        // Same class as goodsView; if FobSs.sMainCls is null, UrlJumper opens nothing for either
        // link.
        routes.put("flutter://rootView", RouteTarget.of(FobSs.sMainCls));


        return routes;
    }
}
