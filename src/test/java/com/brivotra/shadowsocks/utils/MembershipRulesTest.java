/*
 * Checks the local rules built on the cached misc info: whether the account counts as VIP, and how
 * its time left is shown. It also checks the hex form of a file's MD5. A helper puts a made-up
 * RspMisInfo into the cache that VipUtils and getExpireLeft read.
 */
package com.brivotra.shadowsocks.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivotra.shadowsocks.BaseApp;
import com.brivotra.shadowsocks.ClientTestApp;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspMisInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = ClientTestApp.class)
public class MembershipRulesTest {

    /**
     * A negative millis gives an account whose expiry has already passed.
     */
    private static RspMisInfo cachedWithTimeLeft(long millis) {
        RspMisInfo info = new RspMisInfo();
        info.status = "ok";
        info.expire_at_time = TimeUtils.getCurrentTime() + millis;
        info.setCache();
        return info;
    }

    @Test
    public void aFilesDigestKeepsItsLeadingZero() throws Exception {
        File file = File.createTempFile("digest", ".txt");
        Files.write(file.toPath(), "a".getBytes("UTF-8"));
        // The expected digest starts with "0"; a conversion that dropped it would return 31
        // characters and fail.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", FileUtils.getFileMd5(file));
    }

    @Test
    public void onlyAnAccountWithTimeLeftIsVip() {
        // With no cached info, the user counts as a normal user.
        RspBase.clear(RspMisInfo.class);
        assertTrue(VipUtils.isNormalUser());
        cachedWithTimeLeft(-1000);
        assertFalse(VipUtils.isVip());
        cachedWithTimeLeft(60_000);
        assertTrue(VipUtils.isVip());
        assertTrue(VipUtils.hasRemainTime());
    }

    @Test
    public void theTimeLeftIsShownInItsLargestWholeUnit() {
        // The extra 5 seconds keep each amount off a unit boundary while the test runs. 20 seconds
        // still shows as 1 minute, and a past expiry shows as 0.
        HashMap<String, String> days = cachedWithTimeLeft(3 * 86_400_000L + 5_000).getExpireLeft(BaseApp.getAppContext());
        assertEquals("3", days.get("value"));
        assertEquals(" days", days.get("key"));
        assertEquals("5", cachedWithTimeLeft(5 * 3_600_000L + 5_000).getExpireLeft(BaseApp.getAppContext()).get("value"));
        HashMap<String, String> minutes = cachedWithTimeLeft(20_000).getExpireLeft(BaseApp.getAppContext());
        assertEquals("1", minutes.get("value"));
        assertEquals(" minutes", minutes.get("key"));
        assertEquals("0", cachedWithTimeLeft(-5_000).getExpireLeft(BaseApp.getAppContext()).get("value"));
    }
}
