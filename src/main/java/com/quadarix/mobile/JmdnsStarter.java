/*
 * Background task that creates the service's registrar and registers the mDNS service on it.
 */
package com.quadarix.mobile;

//JmDNS 响应MOBILE HELPER
class JmdnsStarter implements Runnable
{
	final JmdnsService service;
	
	JmdnsStarter(JmdnsService service)
	{
		this.service = service;
	}
	
	public void run()
	{
		service.registrar = new JmdnsRegistrar(service);
        service.registrar.registerService();
	}
}
