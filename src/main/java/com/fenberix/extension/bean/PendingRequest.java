package com.fenberix.extension.bean;

/**
 * A request waiting on an Intent's answer. YayaLiteIM keeps a map of them by Intent but nothing
 * fills it in this code, so the class has no members.
 */
public class PendingRequest {
}
