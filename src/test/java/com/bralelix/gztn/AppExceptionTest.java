/*
 * Robolectric tests that build each kind of AppException, show its toast on the test application
 * and compare the text shown. A further test checks that a missing picture turns into an HTTP
 * status failure.
 */
package com.bralelix.gztn;

import static org.junit.Assert.assertEquals;

import com.bralelix.gztn.api.ApiClient;

import org.apache.http.client.ClientProtocolException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;

/** The message each kind of failure shows. */
@RunWith(RobolectricTestRunner.class)
public class AppExceptionTest {

    private static String toast(AppException e) {
        e.makeToast(TestHost.app());
        // Reads back the text of the latest toast, which makeToast has just shown.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void eachKindOfFailureHasItsMessage() {
        // UnknownHostException and ConnectException share the not-connected message, while a plain
        // IOException falls through to the read/write message.
        assertEquals("网络连接失败，请检查网络设置", toast(AppException.network(new UnknownHostException())));
        assertEquals("网络连接失败，请检查网络设置", toast(AppException.network(new ConnectException())));
        assertEquals("网络连接出错，请重试", toast(AppException.network(new SocketException())));
        assertEquals("读写数据失败", toast(AppException.network(new IOException())));
        assertEquals("服务器错误，状态码：500", toast(AppException.http(500)));
        assertEquals("网络请求出错", toast(AppException.http(new ClientProtocolException())));
        assertEquals("应用程序运行时错误", toast(AppException.run(new RuntimeException())));
        assertEquals("上传已取消", toast(AppException.cancel_upload(new IOException("CANCEL"))));
    }

    @Test
    public void aMissingPictureIsAnHttpStatusError() {
        TestHost.server();
        try {
            ApiClient.getNetBitmap("http://video.example/nopage/DownPhotoLink_ImgWall/p999");
            // Thrown outside the catch, so a request that succeeds fails the test instead of being
            // caught.
            throw new AssertionError("loaded");
        } catch (AppException e) {
            assertEquals("服务器错误，状态码：404", toast(e));
        }
    }
}
