package com.ibm.vida.rave.library.framework.internal;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftWeak;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.event.Dispatcher;
import com.ibm.vida.rave.core.selector.RunFunction;

/**
 * 
 * Represents an asynchronous drawing operation
 * 
 * Example:
 *
 * <pre>
* override doRender(): AsyncDrawOperation = {
* 	Rave.dispatch()
* 	let op = new AsyncDrawOperation().on('complete', () => {
*  log(" I got comple")
* });
*
* 	this.dispatch("draw", {x:10})
*
* 	setTimeout(() => {
* 		log("Draw on canvas!")
* 		op.step()
* 		setTimeout(() => {
* 			log("Draw on canvas!")
* 			op.complete()
* 		}, 2000)
*
* 	},2000)
*
* 	return op;
* }
 *  
 * </pre>
 * 
 */
public class AsyncDrawOperation
{
	/**
	 * Only the "step" and "complete" event types are declared here, so step(), complete() and on()
	 * are meant to use these two names.
	 */
	@SwiftWeak(false)
	private Dispatcher<AsyncDrawOperation> _event = Rave
			.dispatch(new String[] { "step", "complete" });

	@FunctionClass("startFunction")
	public interface FunctionWrapper {

		void startFunction();
	}
	
	/**
	 * Stays null until onStart is called, and start() does nothing while it is null.
	 */
	private FunctionWrapper _startFunction = null;


	/**
	 * Register a function to be called when the operation is started.
	 * 
	 * @param onStartFn the function to call on start
	 */
	public void onStart(FunctionWrapper onStartFn)
	{
		// Only one start function is kept, so a second call replaces the first.
		_startFunction = onStartFn;
	}

	/**
	 * Runs the start function synchronously on the caller's thread of execution. If none is
	 * registered, this is a no-op.
	 */
	public void start()
	{
		if (_startFunction != null)
			_startFunction.startFunction();
	}

	/**
	 * Indicate that everything is done for the step represented by the start function.
	 */
	public void step()
	{
		// Listeners registered for "step" receive null as the event argument.
		_event.get("step").fire(null);
	}

	/**
	 * Indicate that everything is done for the operation
	 */
	public void complete()
	{

		_event.get("complete").fire(null);
	}

	/**
	 * register event callback[invoked with this as the first parameter and additional parameters for
	 * the following event types: &quot;complete&quot; invoked when ALL drawing operations are done
	 * for this call to doPostRender. &quot;step&quot; when one step in a multi-step drawing is done:
	 * the next step can then be started by calling this method again. No parameters for this event.<BR>
	 * 
	 * For example, <CODE> onRender() : AsyncDrawOperation
	 * {
	 *     Rave.dispatch()
	 *     let op = new AsyncDrawOperation()
	 *     op.on("complete", () => { log("done")}).onStart(() =>
	 *     {
	 *     		super.onRender().then(() =>
	 *     		{
	 *              this.dispatch("draw", {foo:bar})
	 *     		 	setTimeout(function() {
	 *     		 		log("Draw on canvas!")
	 *     		 		op.step() 
	 *     		 		setTimeout(function() {
	 *     		 			log("Draw on canvas!")
	 *     		 			op.complete()
	 *     		 		}, 2000)
	 *     		 	},2000)
	 *     		 }
	 *     });
	 * 			
	 * 	return op;
	 * }
	 * </CODE>
	 * @param eventType "step" or "complete"
	 * @param callback the callback to register
	 * @return this operation
	 */
	public AsyncDrawOperation on (String eventType, RunFunction<AsyncDrawOperation> callback)
	{
		// Returns this so that on() and onStart() calls can be chained, as in the example.
		_event.on(eventType,callback);
		return this;
	}


}
