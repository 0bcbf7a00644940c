/*
 * Runs the main link between this platform and a peer platform over Netty channels. login
 * registers the channel with T809Manager and writes a 0x1001 login message, heart answers
 * heartbeats with 0x1005, and mainFailStatus resets the link state after a failure. login and
 * heart find the peer by host and center id and close the channel when nothing matches, while
 * mainFailStatus looks the platform up by id. mainFailStatus clears the PublicVariable send-status
 * entries first, then updates the stored status and main-client flag, closes the held client and
 * writes the platform info back.
 */
package com.zw.eureka809.cache;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatForm;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.T809Login;
import com.zw.common.utils.MsgUtil;
import com.zw.eureka809.common.ApplicationEntity;
import com.zw.eureka809.common.PublicVariable;
import com.zw.eureka809.dao.T809SettingDao;
import com.zw.eureka809.manager.T809Manager;

import io.netty.channel.Channel;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MainLinkHandler{

	private static final Logger log = LoggerFactory.getLogger(MainLinkHandler.class);

	@Autowired
	T809Manager t809Manager;
	@Autowired
	T809SettingDao t809SettingDao;
	@Autowired
	MsgUtil msgUtil;


	/**
	 * Marks a platform's main link as failed. The given status is forced to 0 unless the
	 * main-client flag is 1. It is written into the parameters only when the current main status
	 * is not one of 2 to 5, so a status already in that range is kept, but the given or zeroed
	 * status still goes to updateMainStatus. Example: main-client flag 0, current status 1 and
	 * status 3 stores 0.
	 */
	public void mainFailStatus(String plateId, int status) throws Exception{
		// Runs before the lookup, so send-status entries whose names contain the id are cleared
		// even when no platform is found.
		PublicVariable.closeT809SendStatus(plateId);
		T809PlatForm param=t809Manager.getT809PlatFormByPlatId(plateId);
		if (param==null){
			return;
		}

		T809PlatformParam platformParam=param.getPlatformParam();
		if (platformParam.getMainClient()!=1){
			status=0;
		}

		switch (platformParam.getMainStatus()) {
		case 2://连接成功;
		case 3://登录失败;
		case 4://平台超时;
		case 5://下线通知;
			break;
		default:
			platformParam.setMainStatus(status);
			break;
		}
		// 处理离线通过
		t809Manager.t809UpDisconnectInform(param.getPlatformParam(), 1);

		//判断平台是否开启连接

		boolean isUpdateMainClient=false;
		// The main-client flag is set to 0 and persisted when the server is stopped or the flag is
		// not already 1.
		if (platformParam.getServerStatus()==0 || platformParam.getMainClient()!=1){
			platformParam.setMainClient(0);
			isUpdateMainClient=true;
		}
		// 更新平台所有状态
		t809Manager.updateMainStatus(plateId, status, isUpdateMainClient);
		//修改验证码
		platformParam.setVerifyCode(0);
		// The client is closed and nulled before updateT809PlatformInfo, so the record passed
		// there holds no closed client.
		if(param.getMainClient() != null) {
			param.getMainClient().close();
			param.setMainClient(null);
		}
		t809Manager.updateT809PlatformInfo(param);
	}

	/**
	 * 处理心跳消息
	 * 
	 * @param channel
	 * @param centerId
	 */
	public void heart(Channel channel, Integer centerId) {
		// 获取平台的ip
		String host = MsgUtil.getDomainNameByChannel(channel);
		// Message 0x1005 is only sent back to a known host and center id pair; any other peer's
		// channel is closed.
		T809PlatformParam param = t809Manager.getPlatformParamByHostAndCenterId(host, centerId);
		if (param != null) {
			// 是平台才返回
			T809Message t809Message = msgUtil.getT809Message(0x1005, centerId);
			channel.writeAndFlush(t809Message);
		} else {
			channel.close();
		}
	}


	/**
	 * 处理下级平台登入应答消息
	 *
	 * @param channel
	 * @param t809ServerEntity
	 */
	public synchronized void login(Channel channel, ApplicationEntity t809ServerEntity) {
		try {
			//上级平台中心ID
			Integer centerId = t809ServerEntity.getCenterId();
			String host = MsgUtil.getDomainNameByChannel(channel);
			String linkAddress = channel.remoteAddress().toString();
			T809PlatformParam param = t809Manager.getPlatformParamByHostAndCenterId(host, centerId);
			if (Objects.isNull(param)) {
				log.error("主链路[{}],[{}]登录无平台信息",linkAddress,centerId);
				channel.close();
				return;
			}
			// A platform that exists but has its main link disabled is also refused, and its
			// channel is closed.
			if (!t809Manager.isAllowMainLink(param.getId())){
				log.error("主链路[{}],[{}]登录平台主链路未开启",linkAddress,centerId);
				channel.close();
				return;
			}

			// The channel is registered before message 0x1001 with the down-link address and
			// credentials is written.
			t809Manager.mainLogin(param.getId(),channel);

			T809Login login = new T809Login();
			// The down-link address sent is this server's own host and port from the application
			// entity, not the remote peer's address.
			login.setDownLinkIp(t809ServerEntity.getHost());
			login.setDownLinkPort(t809ServerEntity.getPort());
			login.setMsgGnsscenterid(centerId);
			login.setUserID(param.getUserName());
			login.setPassword(param.getPassword());
			channel.writeAndFlush(msgUtil.getT809Message(0x1001, centerId, login));
		} catch (Exception ex) {
			log.error("主链路登录异常:{}",ex.getMessage(),ex);
		}
	}

}
