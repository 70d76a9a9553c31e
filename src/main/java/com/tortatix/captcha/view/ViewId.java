/*
 * Gives views built in code an id so RelativeLayout rules can refer to them, and groups fixed id
 * constants by screen area.
 */
package com.tortatix.captcha.view;

import android.os.Build;
import android.view.View;

class ViewId {
  static void setViewId(View v, int id) {
    // From API 17 a generated unique id is set and the id argument is ignored; only older versions
    // receive the fixed constant.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      v.setId(View.generateViewId());
    } else {
      v.setId(id);
    }
  }

  final static class BrowerId {
    final static int ID_BRO_NAV = 10000;
  }

  final static class NavigationId {
    final static int ID_NAV_BACK = 10100; //后退按钮
    final static int ID_NAV_CLOSE = 10101;//关闭按钮
    final static int ID_NAV_FRONT = 10102; //前进按钮
  }

  final static class NetErrorId {
    final static int ID_ERR_IMAGE = 10200;    //网络不可用图片
    final static int ID_ERR_TIP = 10201;    //网络不可用提示
  }
}
