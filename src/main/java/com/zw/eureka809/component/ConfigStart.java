/*
 * Runs once at startup as an ApplicationRunner with order 50, after the application context is
 * ready. It first starts the worker that pushes queued data through FeginClient on the shared
 * executor. It then loads platform parameters from T809SettingDao. For each platform whose server
 * status and main-client flag are both 1, it resets the main and branch link statuses to 0 in
 * storage and in the T809Manager cache, and sends a status message for that platform.
 */
package com.zw.eureka809.component;

import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.utils.MsgUtil;
import com.zw.eureka809.dao.T809SettingDao;
import com.zw.eureka809.fegin.FeginClient;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.queue.FeginQueue;
import com.zw.eureka809.work.FeginWorker;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(50)
public class ConfigStart implements ApplicationRunner {

    @Autowired
    private FeginClient feginClient;
    @Autowired
    private F3ExecutorPoolCom f3ExecutorPoolCom;
    @Autowired
    private FeginQueue feginQueue;
    @Autowired
    private T809Manager t809Manager;
    @Autowired
    private T809SettingDao t809SettingDao;
    @Autowired
    private MsgUtil msgUtil;

    @Override
    public void run(ApplicationArguments applicationArguments) throws Exception {

        // 数据推送线程
        FeginWorker feginWorker = new FeginWorker(feginQueue, feginClient);
        // Started before the early return below, so the worker runs even when no platforms are
        // loaded.
        f3ExecutorPoolCom.getF3ExecutorPool().executeRunnable("FEGIN-数据推送-worker", feginWorker);

        //启动回复方平台连接状态
        List<T809PlatformParam> t809PlatformParamList = t809SettingDao.getPlatFrom("", 1);
        if (t809PlatformParamList == null || t809PlatformParamList.size() == 0) {
            return;
        }
        t809PlatformParamList.stream().forEach((plate) -> {
            //重启后，对正在运行且开启了主链路的平台重置主链路与从链路连接状态
            if (Objects.equals(plate.getServerStatus(), 1) && Objects.equals(plate.getMainClient(), 1)) {
                t809Manager.updateMainStatus(plate.getId(), 0, false);
                t809Manager.updateBranchStatus(plate.getId(),0);
                plate.setMainStatus(0);
                // The in-memory copy sets the branch server to 1 while both statuses are reset to
                // 0, and then replaces the cached parameters.
                plate.setBranchServer(1);
                plate.setBranchStatus(0);
                t809Manager.putT809PlatformParam(plate);
                feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(plate.getId()));
            }
        });
    }
}
