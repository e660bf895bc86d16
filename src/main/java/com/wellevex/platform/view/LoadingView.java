/*
 * Base of the screen contracts; ForgetPasswordPresenter shows loading before each request.
 */
package com.wellevex.platform.view;

/**
 * 定义一个带loading加载描述的视图
 */
public interface LoadingView {

    void showLoading(String msg);

    void hideLoading();
}
