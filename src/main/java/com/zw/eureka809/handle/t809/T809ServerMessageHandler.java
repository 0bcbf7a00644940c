/*
 * Dispatches each message arriving on a T809 slave link by its message ID, after finding the
 * platform binding from the channel's domain name and the head's GNSS center ID. Messages are
 * dropped when no binding exists. The branch is closed when the platform's server status is 0, or
 * when t809Manager.checkSlaveStatus returns true for any ID other than 0x9001. Otherwise a message
 * is forwarded to the platform through feginClient, answered on the branch or main link, or passed
 * to T809SlaveLinkMessageHandle or T809SlaveLink1078Handle, and exceptions are logged rather than
 * rethrown.
 */
package com.zw.eureka809.handle.t809;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchLogout;
import com.zw.common.domain.t809.body.BranchVehicleInfo;
import com.zw.common.domain.t809.body.DownManageMsgReq;
import com.zw.common.domain.t809.body.UpManageMsgRsp;
import com.zw.common.utils.MsgUtil;
import com.zw.eureka809.fegin.FeginClient;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.utils.T809SlaveLink1078Handle;
import com.zw.eureka809.utils.T809SlaveLinkMessageHandle;

import io.netty.channel.ChannelHandlerContext;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class T809ServerMessageHandler {

    private static final Logger logger = LoggerFactory.getLogger(T809ServerMessageHandler.class);

    @Autowired
    private T809Manager t809Manager;

    @Autowired
    private T809SlaveLinkMessageHandle slaveLinkMessageHandle;

    @Autowired
    private T809SlaveLink1078Handle t809SlaveLink1078Handle;

    @Autowired
    private MsgUtil msgUtil;

    @Autowired
    private FeginClient feginClient;

    public void handle(ChannelHandlerContext ctx, T809Message message) {
        try {
            Integer centerId = message.getMsgHead().getMsgGNSSCenterId();
            String host = MsgUtil.getDomainNameByChannel(ctx.channel());
            String linkAddress = ctx.channel().remoteAddress().toString();
            Integer msgId = message.getMsgHead().getMsgID();
            logger.info("T809从链路[{}|{}]接收到消息：{}", ctx.channel().remoteAddress().toString(), message.getMsgHead().getMsgIdHex(), JSON.toJSONString(message));
            T809PlatformParam platformParam = t809Manager.getPlatformParamByHostAndCenterId(host, centerId);
            if (platformParam == null) {
                logger.error("{}|{}|{}未找到对应的平台绑定信息", linkAddress, centerId, String.format("0x%04X", msgId));
                return;
            }
            //服务停用
            if (platformParam.getServerStatus() == 0) {
                logger.error("{}|{}|{}对应的平台已暂停服务", linkAddress, centerId, String.format("0x%04X", msgId));
                // A stopped service closes the branch by platform id but leaves this channel open,
                // unlike the authentication failure below, which also closes ctx.
                t809Manager.closeBranch(platformParam.getId());
                return;
            }
            //从链路校验成功才可以进行其他操作
            if (msgId != 0x9001
                    && t809Manager.checkSlaveStatus(host, centerId)) {
                logger.error("{}|{}|{}对应的平台从链路未认证成功", linkAddress, centerId, String.format("0x%04X", msgId));
                t809Manager.closeBranch(platformParam.getId());
                ctx.close();
                return;
            }
            // IDs without a case fall through the switch and are ignored without any log entry.
            switch (msgId) {
                case 0x9001:
                    slaveLinkMessageHandle.downConnectReq(message, ctx.channel(), centerId);
                    break;
                case 0x9003:
                    // The body is round-tripped through JSON so that whatever object the decoder
                    // produced becomes a BranchLogout.
                    BranchLogout branchLogout = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), BranchLogout.class);
                    // The unboxing throws NullPointerException when the body has no verify code;
                    // the outer catch then logs it and none of the logout steps run.
                    branchLogout.getVerifyCode().intValue();
                    // On a mismatch the message is only logged and the link stays up.
                    if (!Objects.equals(platformParam.getVerifyCode(), branchLogout.getVerifyCode())) {
                        logger.info("{}|{}上级平台注销从连链路，校验码异常(平台:{}|上级:{})！", linkAddress, centerId, platformParam.getVerifyCode(), branchLogout.getVerifyCode());
                        break;
                    }
                    // The logout is forwarded first and the 0x9004 reply is sent before
                    // closeBranch, so the reply is written before the branch is torn down; the
                    // status message goes out last.
                    feginClient.sendMessage(msgUtil.getToPlateMsg(message, platformParam.getId()));
                    t809Manager.sendToBranchByPlateId(msgUtil.getT809Message(0x9004, centerId), platformParam.getId());
                    t809Manager.t809UpDisconnectInform(platformParam, 0);
                    t809Manager.closeBranch(platformParam.getId());
                    logger.info("{}|{}上级平台注销从连链路！", linkAddress, centerId);
                    logger.error("{}|{}上级平台注销从连链路！", linkAddress, centerId);
                    feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(platformParam.getId()));
                    break;
                case 0x9005:
                    // The sequence check runs before the link-test reply 0x9006 is sent back on
                    // the branch.
                    slaveLinkMessageHandle.checkLoseMsgSn(platformParam, message.getMsgHead().getMsgID(), message.getMsgHead());
                    feginClient.sendMessage(msgUtil.getToPlateMsg(message, platformParam.getId()));
                    T809Message downLinktestResp = msgUtil.getT809Message(0x9006, centerId);
                    t809Manager.sendToBranchByPlateId(downLinktestResp, platformParam.getId());
                    break;
                case 0x9007:
                    slaveLinkMessageHandle.checkLoseMsgSn(platformParam, message.getMsgHead().getMsgID(), message.getMsgHead());
                    feginClient.sendMessage(msgUtil.getToPlateMsg(message, platformParam.getId()));
                    // Besides the message itself, a second message carrying the platform's link
                    // status is forwarded.
                    feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(platformParam.getId()));
                    break;
                case 0x9101:
                    slaveLinkMessageHandle.checkLoseMsgSn(platformParam, message.getMsgHead().getMsgID(), message.getMsgHead());
                    feginClient.sendMessage(msgUtil.getToPlateMsg(message, platformParam.getId()));
                    break;
                case 0x9300:
                    slaveLinkMessageHandle.downPltformMsg(message, platformParam);
                    break;
                case 0x9102:
                    slaveLinkMessageHandle.checkLoseMsgSn(platformParam, message.getMsgHead().getMsgID(), message.getMsgHead());
                    // Unlike the other cases the body is cast directly, so it must already be a
                    // DownManageMsgReq; otherwise the ClassCastException is caught below and no
                    // reply is sent.
                    DownManageMsgReq downManageMsgReq = (DownManageMsgReq) message.getMsgBody();
                    UpManageMsgRsp downManagemsgRsp = new UpManageMsgRsp();
                    // The reply echoes the request's start and end times, while the lost,
                    // disconnect-count and disconnect-time fields are fixed constants rather than
                    // values taken from the request.
                    downManagemsgRsp.setDataType(0x1102);
                    downManagemsgRsp.setDataLength(28);
                    downManagemsgRsp.setPlatformId(platformParam.getPlatformId());
                    downManagemsgRsp.setStartTime(downManageMsgReq.getStartTime());
                    downManagemsgRsp.setEndTime(downManageMsgReq.getEndTime());
                    downManagemsgRsp.setLoseDymamicSum(0);
                    downManagemsgRsp.setDisconnectNum(1);
                    downManagemsgRsp.setDisconnectTime(10);
                    T809Message t809Message = msgUtil.getT809Message(0x1102, centerId, downManagemsgRsp);
                    // This reply goes out on the main link, not on the branch the request arrived
                    // on.
                    t809Manager.sendToMainByPlateId(t809Message, platformParam.getId());
                    break;
                case 0x9400:
                case 0x9C00: {
                    BranchVehicleInfo info = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), BranchVehicleInfo.class);
                    // For these IDs the sequence check is keyed by the body's data type instead of
                    // the head's message ID.
                    slaveLinkMessageHandle.checkLoseMsgSn(platformParam, info.getDataType(), message.getMsgHead());
                    feginClient.sendMessage(msgUtil.getToPlateMsg(message, platformParam.getId()));
                    break;
                }
                case 0x9500:
                    slaveLinkMessageHandle.downCtrlMsg(message, platformParam);
                    break;
                case 0x9200:
                    slaveLinkMessageHandle.downExgMsg(message, platformParam);
                    break;
                case 0x9600: {
                    BranchVehicleInfo info = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), BranchVehicleInfo.class);
                    slaveLinkMessageHandle.checkLoseMsgSn(platformParam, info.getDataType(), message.getMsgHead());
                    feginClient.sendMessage(msgUtil.getToPlateMsg(message, platformParam.getId()));
                    break;
                }
                case 0x9800:
                    t809SlaveLink1078Handle.downRealvideoMsg(message, platformParam);
                    break;
                case 0x9900:
                    t809SlaveLink1078Handle.downSearchMsg(message, platformParam);
                    break;
                case 0x9A00:
                    t809SlaveLink1078Handle.downPlaybackMsg(message, platformParam);
                    break;
                case 0x9B00:
                    t809SlaveLink1078Handle.downDownloadMsg(message, platformParam);
                    break;
            }
        } catch (Exception ex) {
            // The exception is logged together with the remote address, message ID and message
            // JSON, and is not rethrown.
            logger.error("{}|{}从链路异常:{}|{}", ctx.channel().remoteAddress().toString(), message.getMsgHead().getMsgIdHex(), (Objects.isNull(message) ? "" : JSON.toJSONString(message)), ex.getMessage(), ex);
        }
    }
}
