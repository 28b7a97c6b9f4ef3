package com.lorsalix.emerald.message;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;

/**
 * Base of the socket transports: makes objects through a caller's
 * factory methods, and wraps sockets into channels.
 */

public abstract class EmeraldTransportSocketBase extends EmeraldTransport
{
  public static final String version_string =
    "$Id: EmeraldTransportSocketBase.java,v 1.1 2007/02/08 22:10:44 devuser Exp $";

  /**
   * Wraps each socket into a channel; by default an
   * EmeraldSocketChannel.
   */
  protected ObjectMaker socket_wrapper;

  public EmeraldTransportSocketBase(String codec)
    throws EmeraldException
  {
    super(codec);
    socket_wrapper = new ObjectMaker(null, null, null) {
	public Object newInstance(Object[] args)
	{
	  return new EmeraldSocketChannel((Socket) args[0]);
	}
      };
  }

  /**
   * @return An ObjectMaker calling the maker's public
   * <code>factory_method(params)</code> that returns
   * <code>result</code>.  A String maker_ref names a class, made with its
   * no-argument constructor.  Null for a null maker_ref, or a maker
   * without the method when not required.
   * @exception EmeraldException When the maker cannot be made, or lacks
   * a required method.
   */
  public ObjectMaker get_object_maker(Object maker_ref, Class result, Class[] params,
				      String factory_method, boolean required)
    throws EmeraldException
  {
    if (maker_ref == null)
      return null;

    Object target = maker_ref;
    try {
      if (maker_ref instanceof String)
	target = Class.forName((String) maker_ref).newInstance();
    }
    catch (Throwable t) {
      throw new EmeraldExceptionThrown("Cannot make " + maker_ref, t);
    }

    try {
      Method method = target.getClass().getMethod(factory_method, params);
      if (result.isAssignableFrom(method.getReturnType()))
	return new ObjectMaker(maker_ref, target, method);
    }
    catch (NoSuchMethodException e) {
    }

    if (required)
      throw new EmeraldExceptionInvalidOperation(maker_ref + " has no " + result.getName()
						 + " " + factory_method + " method");
    return null;
  }

  /**
   * @return The maker's <code>wrapSocket(Socket)</code> as an
   * ObjectMaker, or null.
   */
  public ObjectMaker object_maker_socket_wrapper(Object maker_ref)
    throws EmeraldException
  {
    return get_object_maker(maker_ref, EmeraldTwoWayChannel.class,
			    EmeraldTransportServer.WrapperClassParameters,
			    EmeraldTransportServer.WrapperFactoryName, false);
  }

  /**
   * @return The socket as a channel; null when wrapping fails or
   * refuses.
   */
  public EmeraldTwoWayChannel wrap_socket(Socket s)
  {
    try {
      return (EmeraldTwoWayChannel) socket_wrapper.newInstance(new Object[] { s });
    }
    catch (Throwable t) {
      logWarning(t);
      return null;
    }
  }

  /**
   * Calls one factory method of one object.
   */
  public static class ObjectMaker
  {
    /** The object or class name this maker was made from. */
    public Object maker_ref;

    protected Object target;
    protected Method method;

    public ObjectMaker(Object maker_ref, Object target, Method method)
    {
      this.maker_ref = maker_ref;
      this.target = target;
      this.method = method;
    }

    /**
     * @exception Exception What the factory method throws.
     */
    public Object newInstance(Object[] args)
      throws Exception
    {
      try {
	return method.invoke(target, args);
      }
      catch (InvocationTargetException e) {
	Throwable cause = e.getTargetException();
	if (cause instanceof Exception)
	  throw (Exception) cause;
	throw e;
      }
    }

    /**
     * Drop the target; maker_ref stays.
     */
    public void shutdown()
    {
      target = null;
      method = null;
    }
  }
}
