/*
 * Callback that states and transitions run with the statechart context and parameter.
 */
package com.lanvino.common.util.statecharts;

public interface IAction {
    void execute(Context context, Parameter parameter) ;
}
