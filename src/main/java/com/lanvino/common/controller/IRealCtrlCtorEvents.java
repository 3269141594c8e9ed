/*
 * Declares an empty, package-private interface whose implementers gain no methods.
 */
package com.lanvino.common.controller;

interface IRealCtrlCtorEvents {

}
