/*
 * Defines integer message codes in three groups: refresh and start, bind and unbind results with
 * device adding, and reconnect status. Their values are distinct, so a handler can switch on them.
 */
package com.zensatra;

public class SelfMessage {
	public final static int MSG_REFRESH=0x1001;//刷新
	public final static int MSG_START_INT=0x1002;
	public final static int MSG_REFRESH_MUSIC=0x1003;
	public final static int MSG_REFRESH_LAMP_STATE=0x1004;
	
	
	public final static int MSG_BIND_SUCCESS=0x1005;
	public final static int MSG_BIND_FAIL=0x1006;
	public final static int MSG_UNBIND_SUCCESS=0x1007;
	public final static int MSG_UNBIND_FAIL=0x1008;
	public final static int MSG_ADD_DEVICE=0x1009;
	
	public final static int MSG_RECONNECTING=0x1100;//正在重连
	public final static int MSG_RECONNECT_FAIL=0x1101;//重连失败
	public final static int MSG_RECONNECT_SUCCESS=0x1102;//重连成功
}
