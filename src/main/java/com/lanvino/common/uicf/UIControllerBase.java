/*
 * Registry of specific UI controllers, keyed by the runtime class of each controller's events
 * object. Adding a controller wires dependencies in both directions: it receives observables of
 * already-registered controllers it lists, and registered controllers that list its events class
 * receive its observable. Shutdown and lifetime-observer attachment walk every registered
 * controller through one shared iterator. It also keeps per-screen state that is cleared as soon
 * as it is restored.
 */
package com.lanvino.common.uicf;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.util.IObservable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * UIControllerBase
 */
public abstract class UIControllerBase implements IUIControllerBase
{
    /**
     * A second controller whose events object has the same class replaces the earlier entry.
     */
    protected HashMap<Class<? extends IUICtrlEvents>, ISpecUICtrlBase<? extends IUICtrlObserver, ? extends IUICtrlEvents, ? extends IUIStateEnum>>

    _specCtrls = new HashMap<Class<? extends IUICtrlEvents>, ISpecUICtrlBase<? extends IUICtrlObserver, ? extends IUICtrlEvents, ? extends IUIStateEnum>>();

    
    /**
     * Every loop reuses this one field, so each pass must call setIter() first to start from a
     * fresh iterator.
     */
    private Iterator<Map.Entry<Class<? extends IUICtrlEvents>, ISpecUICtrlBase<? extends IUICtrlObserver, ? extends IUICtrlEvents, ? extends IUIStateEnum>>>
    _specCtrlsIter;

    private ScreenStateStorage mScreenStateStorage = new ScreenStateStorage();

    // ================================================================
    public UIControllerBase()
    {

    }

    
    private void
    setIter() {
        Set<Map.Entry<Class<? extends IUICtrlEvents>, ISpecUICtrlBase<? extends IUICtrlObserver, ? extends IUICtrlEvents, ? extends IUIStateEnum>>>
        s;

        s = _specCtrls.entrySet();
        _specCtrlsIter = s.iterator();
    }

    @Override public ISpecUICtrlBase<? extends IUICtrlObserver, ? extends IUICtrlEvents, ? extends IUIStateEnum>
    getSpecUICtrl(Class<? extends IUICtrlEvents> type) {
        // Types that were never registered give null.
        return _specCtrls.containsKey(type) ? _specCtrls.get(type) : null;
    }

    protected void
    addSpecificController(ISpecUICtrlBase<? extends IUICtrlObserver, ? extends IUICtrlEvents, ? extends IUIStateEnum> newSpecCtrl) 
    {
        
        
        Class<? extends IObservable<? extends IUICtrlObserver>>[] dependentUics;
        Class<? extends IUICtrlEvents> newEventsType;
        
        
        dependentUics = newSpecCtrl.getDependentUICs();
        // The key is the concrete class of the events object, so dependency lists must name that
        // exact class to match here and in the loop below.
        newEventsType = (Class<? extends IUICtrlEvents>) newSpecCtrl.getUICtrlEvents().getClass();
        
        // is the new guy depending on an existing controller?
        if(dependentUics!=null)
        {
            for(Class<? extends IObservable<? extends IUICtrlObserver>> dependentUic : dependentUics)
            {
                // Only dependencies that are already registered get delivered here; one added
                // later reaches this controller through the second loop when it registers.
                if(_specCtrls.containsKey(dependentUic))
                    newSpecCtrl.onDependentUICsCreated(_specCtrls.get(dependentUic).getObservable());
            }
        }
        
        // is the new guy needed to be passed to existing controllers (through IUICtrlEvents)?
        setIter();
        while(_specCtrlsIter.hasNext())
        {
            ISpecUICtrlBase<? extends IUICtrlObserver, ? extends IUICtrlEvents, ? extends IUIStateEnum>
            specUic = (ISpecUICtrlBase<? extends IUICtrlObserver, ? extends IUICtrlEvents, ? extends IUIStateEnum>)_specCtrlsIter.next().getValue(); 
            
            dependentUics = specUic.getDependentUICs();
            if(dependentUics!=null)
            {
                for(Class<? extends IObservable<? extends IUICtrlObserver>> dependentUic : dependentUics)
                {
                    // Class objects are compared by reference, so a subclass or an interface of
                    // the events type does not match. Example: A lists B's events class and is
                    // added first, so it gets nothing; when B is added, this test matches A's
                    // entry and A gets B's observable.
                    if(dependentUic == newEventsType)
                        specUic.onDependentUICsCreated(newSpecCtrl.getObservable());
                }
            }
        }
        
        // The put comes after both loops, so the new controller is never matched against itself.
        _specCtrls.put(newEventsType, newSpecCtrl);
    };

            

    protected void
    shutDownAll() {
        
        setIter();
        while(_specCtrlsIter.hasNext())
        {
            // Controllers shut down in HashMap iteration order, not in the order they were added.
            _specCtrlsIter.next().getValue().onUiCtrlShutDown();
        }
    };
    
    
    @Override public void
    attachRToCobserver(IObservable<IRCLifeTimeObserver> rc) {

        setIter();
        while(_specCtrlsIter.hasNext())
        {
            // Each registered controller's lifetime observer is attached to rc, so it receives
            // rc's lifetime notifications.
            rc.attachObserver(_specCtrlsIter.next().getValue().getRCLTObserver());
        }
    }

    public void saveScreenState(ScreenStateStorage.ScreenKey screenKey, ScreenStateStorage.ScreenState screenState) {
        mScreenStateStorage.saveScreenState(screenKey, screenState);
    }

    public ScreenStateStorage.ScreenState restoreScreenState(ScreenStateStorage.ScreenKey screenKey) {
        ScreenStateStorage.ScreenState screenState = mScreenStateStorage.restoreScreenState(screenKey);
        // Overwriting the entry with null makes restore one-shot: the saved state is handed out
        // once and dropped.
        saveScreenState(screenKey, null);
        return screenState;
    }

}
