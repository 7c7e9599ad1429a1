/*
 * Tracks the transitions built in the current Rave context between startCollectingTransitions and
 * stopCollectingTransitions, so a caller can learn which of them are still running. While a list
 * is stored under the context key, each Transition constructor adds itself through addTransition,
 * and Transition.create, transition and select drop a transition through removeTransition when its
 * nodes are handed to another one. monitorTransitions then attaches a countdown callback to each
 * entry. When nodeTransitionComplete has been called as many times as the transition's size(), the
 * entry is marked complete. stopCollectingTransitions clears the list and returns only the entries
 * not yet marked complete.
 */
package com.ibm.vida.rave.core.transition;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.context.RaveContextManager;
import com.ibm.vida.rave.core.selector.RunFunction;

import java.util.List;

public class TransitionCollector {
    
    @InlineStringConstant
    private static final String TRANSITIONS_LIST_KEY = "TRANSITIONS_LIST_KEY";
    
    /* 
     * This class is used by the TransitionCollector.  It just associates a transition
     * with a "complete" state, and a "monitored" state
     */
    private static class TransitionData {
        final Transition _transition;
        /**
         * Set only by TransitionCompleteMonitor, and stopCollectingTransitions reports only the
         * entries where this is still false.
         */
        boolean _complete;
        /**
         * Makes repeated monitorTransitions calls attach one monitor per entry; without it, a
         * later call would install a new monitor whose count starts over from the full size.
         */
        boolean _monitored;
        public TransitionData(Transition transition) {
            _transition = transition;
            _complete = false;
            _monitored = false;
        }
    }

    /*
     * Counts down the completion notifications of a transition and marks its data
     * complete once the count reaches zero.
     */
    private static class TransitionCompleteMonitor implements RunFunction<Transition> {
        /**
         * Starts at the transition's size() and drops by one on each run call.
         */
        private int _count;
        
        TransitionData _data;
        
        TransitionCompleteMonitor(TransitionData data, int count) {
            _count = count;
            _data = data;
        }
        
        public Object run(Transition context, Object... args) {
            _count--;
            // The test is for exact equality, so calls after the count reaches zero leave
            // _complete true.
            if (_count == 0) {
                _data._complete = true;
            }
            return null;
        }        
    }
    
    public static boolean isCollectingTransitions() {
        // Collection is on exactly while the list is stored, so removing the key in
        // stopCollectingTransitions turns it off.
        return RaveContextManager.INSTANCE.getRaveContext().getData(TRANSITIONS_LIST_KEY) != null;
    }
    
    /*
     * Start collecting transitions in the current Rave context.
     */
    public static void startCollectingTransitions() {
        // Calling this again replaces the stored list, so any entries gathered earlier are lost.
        RaveContextManager.INSTANCE.getRaveContext().putData(TRANSITIONS_LIST_KEY, new ArrayEx<TransitionData>());
    }
    
    /*
     * Stop collecting transitions in the current Rave context and return the 
     * collected transitions that have not completed.
     */
    public static List<Transition> stopCollectingTransitions() {
        ArrayEx<TransitionData> list = (ArrayEx<TransitionData>)RaveContextManager.INSTANCE.getRaveContext().getData(TRANSITIONS_LIST_KEY);
        // The key is removed first, so transitions built later are no longer recorded; if no list
        // was stored, null is returned rather than an empty list.
        RaveContextManager.INSTANCE.getRaveContext().removeData(TRANSITIONS_LIST_KEY);
        ArrayEx<Transition> transitions = null;
        if (list != null) {
            transitions = new ArrayEx<Transition>();
            for (int i = 0; i < list.size(); i++) {
                if (!list.get(i)._complete) {
                    transitions.add(list.get(i)._transition);
                }
            }
        }
        return transitions;
    }
    
    /*
     * Add a transition that was just constructed onto the list in progress
     * of completing.
     */
    static boolean addTransition(Transition trans) {
        // Called from the Transition constructor; when nothing is collecting it returns false and
        // the transition is not tracked.
        ArrayEx<TransitionData> transitionList = (ArrayEx<TransitionData>)RaveContextManager.INSTANCE.getRaveContext().getData(TRANSITIONS_LIST_KEY);
        if (transitionList != null) { 
            TransitionData data = new TransitionData(trans);
            transitionList.add(data);
            return true;
        }
        
        return false;
    }
    
    public static void monitorTransitions() {
        ArrayEx<TransitionData> transitionList = (ArrayEx<TransitionData>)RaveContextManager.INSTANCE.getRaveContext().getData(TRANSITIONS_LIST_KEY);
        if (transitionList != null) {
            for (int i = 0; i < transitionList.size(); i++) {
                TransitionData transData = transitionList.get(i);
                if (!transData._monitored) {
                    TransitionCompleteMonitor tm = new TransitionCompleteMonitor(transData, transData._transition.size());
                    // transitionEndedCallback keeps a single callback, so this replaces any
                    // callback set earlier on that transition.
                    transData._transition.transitionEndedCallback(tm);
                    transData._monitored = true;
                }
            }
        }
    }
    
    public static void removeTransition(Transition transition) {
        ArrayEx<TransitionData> transitionList = (ArrayEx<TransitionData>)RaveContextManager.INSTANCE.getRaveContext().getData(TRANSITIONS_LIST_KEY);
        if (transitionList != null) {
            for (int i=0; i < transitionList.size(); i++) {
                Transition trans = transitionList.get(i)._transition;
                if (trans == transition) {
                    // Splicing removes one entry, and setting i to the size ends the loop, so only
                    // the first match is dropped.
                    transitionList.splice(i, 1, new TransitionData[0]);
                    i = transitionList.size();
                }
            }
        }
    }
}
