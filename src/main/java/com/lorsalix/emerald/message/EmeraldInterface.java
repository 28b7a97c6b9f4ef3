/*
 * Owns a list of message transports (sockets, listeners, files, or any kind built from a text
 * spec) and routes messages between them and the application. Shared settings such as the queue
 * limiter, buffer keeping, skip notifier and default codec are held under parameterLock and copied
 * onto each transport as it joins the list; the list itself is guarded by this object's monitor.
 * Outgoing messages get a timestamp and sequence number, are validated, then queued on every
 * transport. Incoming messages arrive through dispatch_message, which checks that the source
 * belongs to this interface before handing the message to each registered handler. Templates kept
 * in the registry serve as prototypes for new messages and for decoding.
 */
package com.lorsalix.emerald.message;

import java.util.Vector;

public class EmeraldInterface
    extends EmeraldResource
    implements EmeraldTransportOwner, EmeraldMessageFieldTypes, EmeraldTimeServer
{
    public static final String version_string = "$Id: EmeraldInterface.java,v 2.10 2007/03/30 21:55:31 devuser Exp $";
    /**
     * Default wait for flush() and shutdown(): 300000 ms is five minutes.
     */
    public static long DefaultWaitMillisec = 300000L;

    private String                name;
    /**
     * Guards name, queueLimiter, keepBuffer/keepBufferSet, skipNotifier and defaultCodec, so that
     * changing them does not contend with the transport list lock.
     */
    private Object                parameterLock;
    protected EmeraldQueueLimiter queueLimiter;
    protected EmeraldTemplateRegistry registry;
    protected EmeraldSkipNotifier skipNotifier;
    /**
     * Next sequence number to give a message that has none; guarded by autoSeqNumLock and wraps to
     * 0 past API_USHORT_MAX.
     */
    protected int                 autoSeqNum = 0;
    private Object                autoSeqNumLock = new Object();
    private EmeraldTimeServer     timeServer;
    private Object                timeServerLock;
    /**
     * Transports joined to this interface; most accesses synchronize on this object, and
     * membership here is what dispatch_message checks a source against.
     */
    protected Vector              transports;
    /**
     * Records whether setKeepBuffer was ever called, so an untouched false keepBuffer is not
     * forced onto new transports.
     */
    protected boolean             keepBufferSet = false;
    protected boolean             keepBuffer = false;
    /**
     * Created on the first addHandler call, so it stays null while no handler has been registered.
     */
    protected Vector              handlers = null;
    protected String              defaultCodec = null;

    public EmeraldInterface()
    {
        this( "EmeraldInterface", null );
    }

    public EmeraldInterface( String name )
    {
        this( name, null );
    }

    public EmeraldInterface( String name, EmeraldTimeServer timeServer )
    {
        this.name = name;
        parameterLock = new Object();
        queueLimiter = null;
        registry = new EmeraldTemplateRegistry();
        skipNotifier = null;
        // The default server is assigned first and replaced only when a non-null server is passed,
        // so the field is never null after construction.
        this.timeServer = EmeraldTimeServerDefault.Instance;
        timeServerLock = new Object();
        transports = new Vector();

        if( timeServer != null )
            this.timeServer = timeServer;
    }

    public String get_name()
    {
        synchronized( parameterLock ) {
            return( name );
        }
    }

    public void set_name( String new_name )
    {
        synchronized( parameterLock ) {
            name = new_name;
        }
    }

    public EmeraldTemplateRegistry get_registry()
    {
	return( registry );
    }

    //-- Queue Limiter
    public EmeraldQueueLimiter getQueueLimiter()
    {
        synchronized( parameterLock ) {
	    return( queueLimiter );
        }
    }

    public void setQueueLimiter( EmeraldQueueLimiter queue_limiter )
    {
        synchronized( parameterLock ) {
	    queueLimiter = queue_limiter;
        }
    }

    /**
     * Set the queue limiter for this interface and apply it to all
     * existing transports.
     *
     * @param queue_limiter a structure that captures the limits to set
     */
    public void setQueueLimiterAll( EmeraldQueueLimiter queue_limiter )
    {
        synchronized( parameterLock ) {
            // Transports added later pick this value up in addTransport; the loop below covers
            // those already present.
            queueLimiter = queue_limiter;
	}

        //-- set all existing transports
        synchronized( this ) {
	    int num = transports.size();

	    for( int i = 0; i < num; i++ ) {
		EmeraldTransport et = (EmeraldTransport) transports.get( i );

                et.setQueueLimiter( queue_limiter );
	    }
	}
    }

    public boolean getKeepBufferSet()
    {
        synchronized( parameterLock ) {
	    return( keepBufferSet );
        }
    }

    public boolean getKeepBuffer()
    {
        synchronized( parameterLock ) {
	    return( keepBuffer );
        }
    }

    public void setKeepBuffer( boolean keepBuffer )
    {
        synchronized( parameterLock ) {
	    // keepBufferSet is what lets addTransport tell an explicit false apart from the default.
	    keepBufferSet = true;
	    this.keepBuffer = keepBuffer;
	//-- existing transports are not updated
        }
    }

    public EmeraldSkipNotifier getSkipNotifier()
    {
        synchronized( parameterLock ) {
	    return( skipNotifier );
        }
    }

    public void setSkipNotifier( EmeraldSkipNotifier skipNotifier )
    {
        synchronized( parameterLock ) {
	    this.skipNotifier = skipNotifier;

	//-- existing transports are not updated
        }
    }

    public String getDefaultCodec()
    {
        synchronized( parameterLock ) {
	    return( defaultCodec );
        }
    }

    public void setDefaultCodec( String codec_select )
	throws EmeraldException
    {
        synchronized( parameterLock ) {
	    // The selector is resolved to a codec name first; if GetCodecName throws, the previous
	    // default stays in place.
	    defaultCodec = EmeraldCodecs.GetCodecName( codec_select );
        }
    }

    public EmeraldMessage decodeMessage( byte[] buffer )
    {
        // The default codec is read under parameterLock at call time, so a later setDefaultCodec
        // affects the following decodes.
        return( decodeMessage( buffer, getDefaultCodec() ) );
    }

    public EmeraldMessage decodeMessage( byte[] buffer, String codec_select )
    {
        return( EmeraldCodecs.DecodeMessage( buffer, registry, codec_select ) );
    }

    //-- Connections
    public void addConnection( String host, int port )
	throws EmeraldException
    {
	addConnection( host, port, defaultCodec, true );
    }

    public void addConnection( String host, int port,
			       String codec_select )
	throws EmeraldException
    {
	addConnection( host, port, codec_select, true );
    }

    public void addConnection( String host, int port, boolean check )
	throws EmeraldException
    {
	addConnection( host, port, defaultCodec, check );
    }

    public void addConnection( String host, int port,
			       String codec_select, boolean check )
	throws EmeraldException
    {
	EmeraldTransportSocket et = addConnection( host, port,
						   codec_select, check, null );

        // Unlike addConnectionFactory, this path activates the transport, whether it is new or an
        // existing match.
        et.activate();
    }

    public EmeraldTransportSocket addConnectionFactory( String host, int port,
                                                        Object factory )
        throws EmeraldException
    {
    	// The socket transport is returned without activation; the caller must activate it, for
    	// example through activateTransports.
    	return( addConnection( host, port, defaultCodec, true, factory ) );
    }

    public synchronized
	EmeraldTransportSocket addConnection( String host, int port,
                                              String codec_select, boolean check,
                                              Object factory )
	throws EmeraldException
    {
	EmeraldTransportSocket et = null;

	// A null codec falls back to the default, which may itself still be null if setDefaultCodec
	// was never called.
	if( codec_select == null )
	    codec_select = defaultCodec;

	// With check false a new socket transport is always created, even if one for the same host and
	// port already exists.
	if( check )
	    et = findConnection( host, port );

	if( et == null ) {
	    et = new EmeraldTransportSocket( host, port, codec_select, factory );
	    addTransport( et );
	}

	return( et );
    }

    public synchronized
	EmeraldTransportSocket findConnection( String host, int port )
	throws EmeraldException
    {
	// Only socket transports are considered, and the first one whose matches(host, port) is true
	// wins.
	int num = transports.size();

	for( int i = 0; i < num; i++ ) {
	    Object o = transports.get( i );

	    if( o instanceof EmeraldTransportSocket ) {
		EmeraldTransportSocket ets = (EmeraldTransportSocket) o;

		if( ets.matches( host, port ) )
		    return( ets );
	    }
	}

	return( null );
    }

    //-- Listeners
    public EmeraldTransportServer addListener( int port )
	throws EmeraldException
    {
	// A null host is passed on to the listener, and the same null is used for matching when check
	// is on.
	return( addListener( port, null, defaultCodec, true ) );
    }

    public EmeraldTransportServer addListener( int port, String host )
	throws EmeraldException
    {
	return( addListener( port, host, defaultCodec, true ) );
    }

    public EmeraldTransportServer addListener( int port, String host,
					       String codec_select )
	throws EmeraldException
    {
	return( addListener( port, host, codec_select, true ) );
    }

    public synchronized
	EmeraldTransportServer addListener( int port, String host,
					    String codec_select, boolean check )
	throws EmeraldException
    {
	EmeraldTransportServer et = null;

	if( codec_select == null )
	    codec_select = defaultCodec;

	if( check )
	    et = findListener( port, host );

	// The listener is added but not activated; activation is left to the caller or to
	// activateTransports.
	if( et == null ) {
	    et = new EmeraldTransportServer( port, host, codec_select );
	    addTransport( et );
	}

	return( et );
    }

    public EmeraldTransportServer findListener( int port )
	throws EmeraldException
    {
	return( findListener( port, null ) );
    }

    public synchronized
	EmeraldTransportServer findListener( int port, String host )
	throws EmeraldException
    {
	// Only server transports are checked, and the first match in list order is returned.
	int num = transports.size();

	for( int i = 0; i < num; i++ ) {
	    Object o = transports.get( i );

	    if( o instanceof EmeraldTransportServer ) {
		EmeraldTransportServer ets = (EmeraldTransportServer) o;

		if( ets.matches( port, host ) )
		    return( ets );
	    }
	}

	return( null );
    }

    //-- File Transport
    public void addOutputFile( String name )
	throws EmeraldException
    {
	addOutputFile( name, false, defaultCodec );
    }

    public void addOutputFile( String name, boolean append )
	throws EmeraldException
    {
	addOutputFile( name, append, defaultCodec );
    }

    public void addOutputFile( String name, boolean append, String codec )
	throws EmeraldException
    {
	// File transports are never checked for duplicates: each call builds a new one, adds it and
	// activates it.
	EmeraldTransport et = EmeraldTransportFile.Output( name, append, codec );

	addTransport( et );

	et.activate();
    }

    public void addInputFile( String name )
	throws EmeraldException
    {
	addInputFile( name, false, defaultCodec );
    }

    public void addInputFile( String name, boolean liveFile )
	throws EmeraldException
    {
	addInputFile( name, liveFile, defaultCodec );
    }

    public void addInputFile( String name, boolean liveFile, String codec )
	throws EmeraldException
    {
	// liveFile is passed through to EmeraldTransportFile.Input unchanged; the transport is
	// activated at once, like an output file.
	EmeraldTransport et = EmeraldTransportFile.Input( name, liveFile, codec );

	addTransport( et );

	et.activate();
    }

    //-- Generic Transport
    public EmeraldTransport addTransport( String spec )
	throws EmeraldException
    {
	return( addTransport( spec, true ) );
    }

    public synchronized
        EmeraldTransport addTransport( String spec, boolean activate)
	throws EmeraldException
    {
	// The spec splits at its first colon: for "x:a=1" the transport kind is "x" (trimmed) and the
	// parameters are "a=1" (left untrimmed).
	int    index = spec.indexOf( ':' );

	if( index < 0 ) {
	    throw( new EmeraldExceptionParseError( "Expected colon in spec: " +
						   spec ) );
	}

	String transport = spec.substring( 0, index ).trim();
	String param_str = spec.substring( index + 1 );
	EmeraldParsing defaults = new EmeraldParsing();
	EmeraldTransport et = null;

	// The default codec goes into the defaults only when one is set, so the parsed spec may
	// otherwise supply its own codec or leave it out.
	if( defaultCodec != null )
	    defaults.put( "codec", defaultCodec );

	try {
	    et = (EmeraldTransport)
		EmeraldParsing.MakeValue( this, transport, param_str, defaults );
	}
	catch( EmeraldException t )
	{
	    throw( t );
	}
	catch( Throwable t )
	{
	    throw( new EmeraldExceptionThrown( "Invalid spec: " + spec, t ) );
	}

	// A build that returns null instead of throwing is still reported as an invalid spec.
	if( et == null )
	    throw( new EmeraldExceptionParseError( "Invalid spec: " + spec ) );

	addTransport( et );

	if( activate ) {
            //-- start sending/receiving
	    et.activate();
	}

	return( et );
    }

    //-- Access Transports
    public void addTransport( EmeraldTransport et )
    {
	//-- need to get before sync
	EmeraldQueueLimiter limiter = getQueueLimiter();

        synchronized( this ) {
	    // Adding the same transport twice is a no-op, so settings are applied to it only once.
	    if( !transports.contains( et ) ) {
		transports.add( et );

		// Setting the owner makes this interface the end point of the ownership walk in
		// dispatch_message.
		et.set_owner( this );

                et.setQueueLimiter( limiter );

		// keepBuffer is pushed only after an explicit setKeepBuffer; otherwise the transport keeps
		// its own setting.
		if( keepBufferSet )
		    et.set_keep_buffer( keepBuffer );

                if( skipNotifier != null )
                    et.add_skip_notifier( skipNotifier );
	    }
        }
    }

    /**
     * Counts transports whose can_send() is true at this moment; a transport that can both send
     * and receive also counts in numInputTransports.
     */
    public synchronized int numOutputTransports()
    {
        int retVal = 0;
        int num = transports.size();

        for( int i = 0; i < num; i++ ) {
            EmeraldTransport et = (EmeraldTransport) transports.get( i );

            if( et.can_send() )
                retVal++;
        }

        return( retVal );
    }

    public synchronized int numInputTransports()
    {
        int retVal = 0;
        int num = transports.size();

        for( int i = 0; i < num; i++ ) {
            EmeraldTransport et = (EmeraldTransport) transports.get( i );

            if( et.can_receive() )
                retVal++;
        }

        return( retVal );
    }

    /**
     * One failing transport does not stop the rest: with three transports of which one throws, the
     * warning is logged and 2 is returned.
     */
    public synchronized int activateTransports()
    {
        int retVal = 0;
        int num = transports.size();

        for( int i = 0; i < num; i++ ) {
            EmeraldTransport et = (EmeraldTransport) transports.get( i );
            try {
                et.activate();
                ++retVal;
            }
            catch( Throwable t ) {
                logWarning( t );
            }
        }

        return( retVal );
    }

    public synchronized int removeDeadTransports()
    {
        // Walking from the end lets remove() shift only the entries already visited; for example,
        // removing index 2 of 4 leaves indexes 0 and 1 still to check.
        for( int i = transports.size(); i > 0; i-- ) {
            EmeraldTransport et = (EmeraldTransport) transports.get( i - 1 );

            // A transport is dropped only when it can neither send nor receive;
            // removeDeadTransports makes no shutdown call on it.
            if( !et.can_send() && !et.can_receive() )
                transports.remove( i - 1 );
        }

        return( transports.size() );
    }

    public synchronized int numTransports()
    {
        return( transports.size() );
    }

    /**
     * An out-of-range index returns null instead of throwing.
     */
    public synchronized EmeraldTransport getTransport( int i )
    {
        if( i >= 0 && i < transports.size() )
            return( (EmeraldTransport) transports.get( i ) );

        return( null );
    }

    //-- wait for and check for input and output connections
    public void waitForNoInputs( long check_interval_millisec )
    {
	// Polls without any limit, so this returns only once no transport reports can_receive().
	while( (numInputTransports() > 0) )
	    EmeraldTransport.wait_for( check_interval_millisec );
    }

    public int waitForNoInputs( long check_interval_millisec,
                                int  max_check_intervals )
    {
	// Gives up after max_check_intervals waits; a return of 0 means no input transports remain,
	// and a positive value is how many are left.
	for( int i = 0;
             (i < max_check_intervals) && (numInputTransports() >= 1);
             i++ )
	    EmeraldTransport.wait_for( check_interval_millisec );

        return( numInputTransports() );
    }

    public void waitForConnectedInput( long check_interval_millisec )
    {
        waitForConnectedInput( check_interval_millisec, 0 );
    }

    public boolean waitForConnectedInput( long check_interval_millisec,
					  int count )
    {
	// A count of 0 or less waits without limit. With count 3 the method waits at most three times;
	// if the fourth check still fails, ++n gives 4 and it returns false.
	for( int n = 0; !allConnectedInput(); ) {
            if( count > 0 ) {
                if( ++n > count )
                    return( false );
            }

            EmeraldTransport.wait_for( check_interval_millisec );
        }

        return( true );
    }

    /**
     * Transports that cannot receive are skipped, so with no receiving transports this returns
     * true at once.
     */
    public synchronized boolean allConnectedInput()
    {
        int num = transports.size();

        for( int i = 0; i < num; i++ ) {
            EmeraldTransport et = (EmeraldTransport) transports.get( i );

            if( et.can_receive() && !et.is_input_connected() )
                return( false );
        }

	return( true );
    }

    public void waitForConnectedOutput( long check_interval_millisec )
    {
        waitForConnectedOutput( check_interval_millisec, 0 );
    }

    public boolean waitForConnectedOutput( long check_interval_millisec,
					   int count )
    {
	// The limit works as in waitForConnectedInput: count of 0 or less means wait without limit,
	// count n allows n waits.
	for( int n = 0; !allConnectedOutput(); ) {
            if( count > 0 ) {
                if( ++n > count )
                    return( false );
            }

            EmeraldTransport.wait_for( check_interval_millisec );
        }

        return( true );
    }

    /**
     * Only transports able to send are checked; an empty list counts as fully connected.
     */
    public synchronized boolean allConnectedOutput()
    {
        int num = transports.size();

        for( int i = 0; i < num; i++ ) {
            EmeraldTransport et = (EmeraldTransport) transports.get( i );

            if( et.can_send() && !et.is_output_connected() )
                return( false );
        }

	return( true );
    }

    public void flush()
    {
        flush( DefaultWaitMillisec );
    }

    /**
     * Each transport is flushed in turn with the same wait, while this lock is held.
     */
    public synchronized void flush( long flush_wait_millisecs )
    {
        int num = transports.size();

        for( int i = 0; i < num; i++ ) {
            EmeraldTransport et = (EmeraldTransport) transports.get( i );

            et.flush( flush_wait_millisecs );
        }
    }

    public void shutdown()
    {
        shutdown( DefaultWaitMillisec, true );
    }

    public synchronized void shutdown( long flush_wait_millisecs )
    {
        shutdown( flush_wait_millisecs, true );
    }

    /**
     * Every transport is shut down first; clearing the list afterwards means later sends reach no
     * transport until new ones are added.
     */
    public synchronized void shutdown( long flush_wait_millisecs,
                                       boolean do_clear )
    {
        int num = transports.size();

        for( int i = 0; i < num; i++ ) {
            EmeraldTransport et = (EmeraldTransport) transports.get( i );

            et.shutdown( flush_wait_millisecs );
        }

        if( do_clear )
            transports.clear();
    }

    public synchronized EmeraldMessage getMessage( long messageID )
	throws EmeraldException
    {
	// Delegates with -1 for numFields.
	return( getMessage( messageID, -1 ) );
    }

    public synchronized EmeraldMessage getMessage( long messageID,
                                                   int numFields )
	throws EmeraldException
    {
	EmeraldMessage message = null;
	EmeraldMessage template = findTemplate( messageID, numFields );

	// A deep copy is returned so that callers who fill in the message leave the registered
	// template unchanged; null means no template matched.
	if( template != null )
	    message = template.deepCopy();

	return( message );
    }

    //-- send a message
    public int sendMessage( EmeraldMessage message )
	throws EmeraldException
    {
	int retVal = 0;

	if( message != null ) {
            // Filling defaults under autoSeqNumLock means two concurrent sends never get the same
            // automatic sequence number.
            synchronized( autoSeqNumLock ) {
                //-- Check for and set default timestamp.
                if( message.timestamp == null )
                    message.timestamp = getCurrentTime();

                //-- Check for and set sequence number.
                if( message.sequenceNumber < 0 ) {
                    // The caller's message object is changed in place. When autoSeqNum equals
                    // API_USHORT_MAX, that value is given out and the counter then resets to 0, so
                    // numbers cycle from 0 to API_USHORT_MAX inclusive.
                    message.sequenceNumber = autoSeqNum++;

                    if( autoSeqNum > API_USHORT_MAX )
                        autoSeqNum = 0;
                }
            }

	    // Validation runs after the defaults are filled in, so a missing timestamp or sequence
	    // number is not what it rejects; if it throws, nothing is queued.
	    message.checkValidity();

	    synchronized( transports ) {
		// The result counts only transports whose queueMessage returned true, so transports that
		// turn the message away are left out.
		for( int i = 0; i < transports.size(); i++ ) {
		    EmeraldTransport et = (EmeraldTransport) transports.get( i );

		    if( et.queueMessage( message ) )
			retVal++;
		}
	    }
	}

	return( retVal );
    }

    //-- time server
    public EmeraldTimeServer setTimeServer( EmeraldTimeServer tServer )
    {
        // Returns the server being replaced so that a caller can put it back later; passing null
        // restores the default instance.
        EmeraldTimeServer retVal;

        synchronized( timeServerLock ) {
            retVal = timeServer;

            if( tServer == null )
                timeServer = EmeraldTimeServerDefault.Instance;
            else
                timeServer = tServer;
        }

        return( retVal );
    }

    public EmeraldTimeServer getTimeServer()
    {
        EmeraldTimeServer timeServer;

        synchronized( timeServerLock ) {
            timeServer = this.timeServer;
        }

        return( timeServer );
    }

    public EmeraldTimeStamp getCurrentTime()
    {
        EmeraldTimeStamp currentTime;

        synchronized( timeServerLock ) {
            // Taking timeServerLock means a concurrent setTimeServer cannot swap the server during
            // the call.
            currentTime = timeServer.getCurrentTime();
        }

        return( currentTime );
    }

    public long currentTimeMillis()
    {
        long currentTimeMillis;

        synchronized( timeServerLock ) {
            currentTimeMillis = timeServer.currentTimeMillis();
        }

        return( currentTimeMillis );
    }

    //-- Templates
    /**
     * Set the value of a single field in a template.
     *
     * @param messageID ID of the template's message type
     * @param fieldName the name of a field
     * @param fieldValue value of the field to set
     */
    public synchronized boolean setTemplateField( long messageID,
						  String fieldName,
						  Object fieldValue )
    {
	// Returns the registry's result unchanged; this method adds no checks of its own.
	return( registry.setTemplateField( messageID, fieldName, fieldValue ) );
    }

    /**
     * Set the type and value of a single field in a template.
     *
     * @param messageID ID of the template's message type
     * @param numFields number of fields of the template
     * @param fieldName the name of a field
     * @param fieldType type of the field to set
     * @param fieldValue value of the field to set
     */
    public synchronized boolean setTemplateField( long messageID,
						  int numFields,
						  String fieldName,
						  byte fieldType,
                                                  Object fieldValue )
    {
	return( registry.setTemplateField( messageID, numFields, fieldName, fieldType,
					   fieldValue ) );
    }

    /**
     * Both the send path (getMessage) and callers use this registry lookup, and it returns the
     * template itself, not a copy.
     */
    public synchronized EmeraldMessage findTemplate( long messageID,
                                                     int  numFields )
    {
        return( registry.findTemplate( messageID, numFields ) );
    }

    public synchronized void addTemplate( EmeraldMessage template )
    {
        registry.addTemplate( template );
    }

    //-- EmeraldMessageDispatch
    public synchronized String interfaceName()
    {
        return( name );
    }

    public synchronized void addHandler( EmeraldMessageDispatch emd )
    {
        // A handler already registered is not added twice, so each handler receives a message at
        // most once per dispatch.
        if( handlers == null )
            handlers = new Vector();
        else if( handlers.contains( emd ) )
            return;

        handlers.add( emd );
    }

    public synchronized void removeHandler( EmeraldMessageDispatch emd )
    {
        if( handlers != null )
            handlers.remove( emd );
    }

    /**
     * Returning null marks the interface as the top of the ownership chain that dispatch_message
     * walks.
     */
    public EmeraldTransportOwner get_owner()
    {
        return( null );
    }

    /**
     * Only transports held directly count; objects owned further down belong to their transports,
     * not to this interface.
     */
    public synchronized boolean owns( Object o )
    {
	return( transports.contains( o ) );
    }

    public void dispatch_message( EmeraldMessage message,
                                  EmeraldMessageSource source )
    {
        if( message == null ) {
            logWarning( "Dispatch null message" );
            return;
        }

        //-- Verify valid message source to this interface
        EmeraldTransportOwner eto = source.get_owner();
        Object   source_check     = source;

        // If the source's owner is this interface itself, the loop body never runs and
        // source_check stays the source.
        while( eto != this ) {
            if( (eto == null) || !eto.owns( source_check ) ) {
                logWarning( "Dispatch message " + message.headerInfo() +
                            " invalid source: " + source +
                            " to interface " + name );
                return;
            }

            source_check = eto;
            eto = eto.get_owner();
        }

        //-- Find handlers to recipients
        Object[] hlist = null;

        synchronized( this ) {
            // The last object in the chain must still be in the transport list; a transport
            // removed since the message arrived is rejected here.
            if( !transports.contains( source_check ) ) {
                logWarning( "Dispatch message " + message.headerInfo() +
                            " invalid source: " + source +
                            " to interface " + name );
                return;
            }

            if( handlers != null ) {
                // Handlers are copied to an array under the lock so that handler calls below run
                // without it, and add or remove calls made meanwhile do not disturb the loop.
                hlist = handlers.toArray();

                if( (hlist != null) && (hlist.length == 0) )
                    hlist = null;
            }
        }

        if( hlist == null ) {
            logWarning( "No recipients for message " + message.headerInfo() +
                        " source " + source +
                        " to interface " + name );
            return;
        }

	//-- Forward message to recipients
        //-- this is outside the synchronized block, so several receive
        //-- threads may reach this point at once.
        for( int i = 0; i < hlist.length; i++ ) {
            EmeraldMessageDispatch emd = (EmeraldMessageDispatch) hlist[ i ];

            // A handler that throws is logged and skipped, so the rest of the handlers still get
            // the message.
            try {
                emd.dispatch_message( message, source );
            }
            catch( Throwable t ) {
                logError( "Message dispatch failed: ", message );
                logError( t );
            }
        }
    }
}
