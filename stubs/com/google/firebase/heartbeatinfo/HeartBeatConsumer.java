/*
 * Stand-in for the heart beat marker interface of Firebase common (Firebase heart beats): it
 * declares no member.
 */
package com.google.firebase.heartbeatinfo;

public interface HeartBeatConsumer {
}
