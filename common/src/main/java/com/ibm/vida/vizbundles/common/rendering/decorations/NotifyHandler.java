/*
 * Forwards decoration messages to the host API and does nothing when no host API was given. Info
 * messages go out under the fixed id "decoration_render". Errors are sent at Warning severity with
 * their own id and message.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations;

import com.ibm.vipr.renderingservice.api.IRSHostAPI;
import com.ibm.vipr.renderingservice.api.RSSeverity;

public class NotifyHandler  implements INotifyHandler {
	private IRSHostAPI hostAPI;
	
	public NotifyHandler(final IRSHostAPI _hostAPI) {
		this.hostAPI = _hostAPI;
	}

	@Override
	public void info(final String _message) {
		if(this.hostAPI==null){
			return;
		}
		this.hostAPI.notify(RSSeverity.Info,"decoration_render", _message,null);
	}
	
	@Override
	public void error(final DecorationError _error) {
		if(this.hostAPI==null){
			return;
		}
		this.hostAPI.notify(RSSeverity.Warning, _error.getId(), _error.getMessage(),null);
	}

}
