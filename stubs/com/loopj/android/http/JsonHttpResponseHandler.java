// Stand-in for Android Asynchronous Http Client (com.loopj.android.http): JsonHttpResponseHandler
// (not on the build path). The app only extends it (network/UploadResponseHandler, which nothing
// uses), so it has no members.
package com.loopj.android.http;

public class JsonHttpResponseHandler {
}
