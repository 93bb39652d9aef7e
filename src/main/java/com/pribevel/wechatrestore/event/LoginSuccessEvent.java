/*
 * Empty marker type; the test subscribes to it on the event bus and records each login it reports.
 */
package com.pribevel.wechatrestore.event;

public class LoginSuccessEvent {
}
