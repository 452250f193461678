/*
 * Callback that a component implements to open a file chooser when an upload is requested.
 */
package com.syvovio.app.webview;

/**
 * 文件上传回调接口
 */
interface FileUploadHandler {
    void showFileChooserDialog();
}
