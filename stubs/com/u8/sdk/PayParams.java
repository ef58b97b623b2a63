/* Stand-in for the U8 SDK's order (com.u8.sdk.PayParams): what the game hands to U8Pay.pay. */
package com.u8.sdk;

public class PayParams {

	private String productId, productName, productDesc, serverId, serverName, roleId, roleName, vip, payNotifyUrl, orderID, extension;
	private int money, ratio, buyNum, coinNum, roleLevel;

	public void setProductId(String productId) { this.productId = productId; }
	public void setProductName(String productName) { this.productName = productName; }
	public void setProductDesc(String productDesc) { this.productDesc = productDesc; }
	public void setMoney(int money) { this.money = money; }
	public void setRatio(int ratio) { this.ratio = ratio; }
	public void setBuyNum(int buyNum) { this.buyNum = buyNum; }
	public void setCoinNum(int coinNum) { this.coinNum = coinNum; }
	public void setServerId(String serverId) { this.serverId = serverId; }
	public void setServerName(String serverName) { this.serverName = serverName; }
	public void setRoleId(String roleId) { this.roleId = roleId; }
	public void setRoleName(String roleName) { this.roleName = roleName; }
	public void setRoleLevel(int roleLevel) { this.roleLevel = roleLevel; }
	public void setVip(String vip) { this.vip = vip; }
	public void setGamePayNotifyUrl(String payNotifyUrl) { this.payNotifyUrl = payNotifyUrl; }
	public void setOrderID(String orderID) { this.orderID = orderID; }
	public void setExtension(String extension) { this.extension = extension; }

	@Override
	public String toString() {
		return "productId=" + productId + " productName=" + productName + " productDesc=" + productDesc
				+ " money=" + money + " ratio=" + ratio + " buyNum=" + buyNum + " coinNum=" + coinNum
				+ " serverId=" + serverId + " serverName=" + serverName + " roleId=" + roleId + " roleName=" + roleName
				+ " roleLevel=" + roleLevel + " vip=" + vip + " payNotifyUrl=" + payNotifyUrl
				+ " orderID=" + orderID + " extension=" + extension;
	}
}
