package cn.brivorio.tv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 启动入口（不在默认测试内）：由 Robolectric 像 Android 一样创建 MainActivity，服务器在 8088 一直运行，直到用户停止。
 *  mvn test -Dtest=Launcher */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        Api.start();
        System.out.println("BrivorioTV 已启动：http://127.0.0.1:8088/  配置页 http://127.0.0.1:8088/config  （Ctrl+C 停止）");
        Thread.sleep(Long.MAX_VALUE);
    }
}
