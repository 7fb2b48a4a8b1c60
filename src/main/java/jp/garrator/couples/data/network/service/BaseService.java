/*
 * Holds a mock server that subclasses pass along with their requests; it stays null until set.
 */
package jp.garrator.couples.data.network.service;

import okhttp3.mockwebserver.MockWebServer;

/**
 * テスト時に利用
 */
public class BaseService {
    protected MockWebServer mMockWebServer;

    public void setMockWebServer(
            MockWebServer mockWebServer) {
        mMockWebServer = mockWebServer;
    }
}
