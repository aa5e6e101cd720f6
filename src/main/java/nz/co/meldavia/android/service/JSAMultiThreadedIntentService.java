package nz.co.meldavia.android.service;

/**
 * Provides a multi-threaded service to support running multiple intents in parallel.
 */
public abstract class JSAMultiThreadedIntentService extends JSAMultiThreadedService
{
    /**
     * Constructs the service. Thread type will default to {@link ThreadType#HANDLER_THREAD} and
     * max thread count defaults to 1.
     * @param name The name of the service.
     */
    public JSAMultiThreadedIntentService( String name )
    {
        this( name, 1 );
    }

    /**
     * Constructs the service with the {@link ThreadType#HANDLER_THREAD} thread type.
     * @param name The name of the service.
     * @param maxThreadCount The maximum number of threads to start at any given time.
     */
    public JSAMultiThreadedIntentService( String name, int maxThreadCount )
    {
        super( name, maxThreadCount );
    }

    /**
     * Constructs the service.
     * @param name Name of the service.
     * @param maxThreadCount Max number of threads to start.
     * @param handlerThreadTimeout The timeout of {@link android.os.HandlerThread}s before they close themselves.
     */
    public JSAMultiThreadedIntentService( String name, int maxThreadCount, long handlerThreadTimeout )
    {
        super( name, maxThreadCount, ThreadType.HANDLER_THREAD, handlerThreadTimeout );
    }

    /**
     * Constructs the service.
     * @param name The name of the service.
     * @param maxThreadCount The max number of threads that can be run at a given time.
     * @param threadType The type of thread to start.
     */
    public JSAMultiThreadedIntentService( String name, int maxThreadCount, ThreadType threadType )
    {
        super( name, maxThreadCount, threadType );
    }

    @Override
    protected String getThreadName()
    {
        return "JSAMultiThreadedIntentService [" + this.getName() + "]";
    }

    @Override
    protected boolean onThreadEndStopSelf()
    {
        // The service stops only when nothing is queued, nothing is running and no idle handler
        // thread is parked. A parked thread therefore delays the stop until its timeout removes
        // it.
        return this.getQueuedIntentCount() == 0 && this.getRunningIntentCount() == 0 && this.getParkedHandlerThreadCount() == 0;
    }
}
