/*
 * Keeps a toggle's enabled, pressed and highlighted flags and mirrors them onto a bound
 * CardSprite, found through a pooled key. load binds through the spec's headPath and registers
 * this widget as a listener, and unbind removes the element. When the bound element is activated,
 * syncState flips between press, which begins the board display and opens the command panel at
 * tailPath, and release, which undoes those steps. Each onTick checks the panel: a true headStyle
 * variable resets that variable, releases, and exits the app, possibly after navigating; a true
 * tailStyle variable only releases.
 */
package app.ui;

import app.applet.Config;
import app.applet.ElementListener;
import app.core.PageListener;
import app.pool2.ButtonGroup;
import app.pool2.BubbleStyle;
import app.pool2.ButtonState;
import app.pool2.TextShadow;
import app.scene.SceneBase;
import neat.cache.BoundMember;
import neat.pool.PooledString;
import neat.system.TrackedPool;
import neat.system.applet.AppletSurface;

/**
 * Toggle widget bound to an external element.
 *
 * While pressed it shows the command panel; a true button variable on
 * the panel releases the toggle.
 */
public class ToggleWidget extends BaseView implements PageListener, ElementListener
{
	/**
	 * Shared pool behind obtain and delete.
	 */
	private	static				TrackedPool					pool		=new TrackedPool( ToggleWidget.class);
	/**
	 * Key duplicated from the bound member; it is owned here and deleted on unbind or when the
	 * element is removed.
	 */
	private	PooledString		binding	= null;
	private	boolean				enabled;
	private	boolean				pressed;
	private	boolean				highlighted;

	// Loading

	public void	load()
	{
		// Drops any earlier binding first, so calling load again does not add a second listener.
		unbind();
		TextShadow p	=	(TextShadow)getSpec();
		if ( p.headPath !=	null )
		{
			BoundMember	m	= p.headPath.nextShadow();
			// A member that is not a ButtonGroup aborts with a RuntimeException.
			if ( !(m instanceof ButtonGroup) )
				throw	new	RuntimeException( unscramble("") + m);
			binding				=	m.getKey().duplicate();
			CardSprite	e	=	(CardSprite)parent.bindRequest((ButtonGroup)m);
			if (e!=null)
			{
				e.addListener( this );
				// Pushes the current flags to the newly bound element, so state set before binding
				// shows up on it.
				e.setActive( enabled );
				e.setPressed( pressed );
				e.setLocked( highlighted );
			}
		}
	}
	public void	unbind()
	{
		if (binding!=null)
		{
			CardSprite	e	= (CardSprite)parent.getNodeByKey( binding );
			if (e!=null)
			{
				e.removeListener( this );
				parent.removeNode( e );
			}
			binding.delete();
			binding	= null;
		}
	}

	// State

	public void enable()
	{
		if ( enabled )	return;
		enabled	=	true;
		if (binding!=null)
		{
			CardSprite	e	= (CardSprite)parent.getNodeByKey( binding );
			if (e!=null)
				e.setActive(true);
		}
	}
	public void disable()
	{
		if ( !enabled )		return;
		// release runs while enabled is still true, because release returns early when disabled;
		// in the other order, pressed would stay true and the board display would stay open.
		release();
		enabled	=	false;
		if (binding!=null)
		{
			CardSprite	e	= (CardSprite)parent.getNodeByKey( binding );
			if (e!=null)
				e.setActive(false);
		}
	}
	public void	press()
	{
		if ( !enabled )		return;
		if ( pressed )		return;
		pressed	=	true;
		// beginDisplay is paired with endDisplay in release, and the pressed guards allow only one
		// begin per press.
		getBoard().beginDisplay();
		if (binding!=null)
		{
			CardSprite	e	= (CardSprite)parent.getNodeByKey( binding );
			if (e!=null)
				e.setPressed(true);
		}
		CommandPanel	p	= getBoard().getCommandPanel();
		if ( p != null )
		{
			TextShadow	n	= (TextShadow)getSpec();
			if ( n.tailPath != null )
			{
				p.open( n.tailPath );
				p.show();
			}
		}
	}
	public void	release()
	{
		if ( !enabled )		return;
		if ( !pressed )		return;
		pressed	=	false;
		getBoard().endDisplay();
		CommandPanel	p	= getBoard().getCommandPanel();
		if ( p != null )
		{
			p.close();
			p.hide();
		}
		if (binding!=null)
		{
			CardSprite	e	= (CardSprite)parent.getNodeByKey( binding );
			if (e!=null)
				e.setPressed(false);
		}
	}
	public void	setHighlighted( boolean v )
	{
		highlighted	=	v;
		if (binding!=null)
		{
			CardSprite	e	= (CardSprite)parent.getNodeByKey( binding );
			if (e!=null)
				e.setLocked(v);
		}
	}
	private void syncState()
	{
		if ( !enabled )		return;
		// The board is polled before the toggle flips.
		getBoard().pollState();
		if ( pressed )
			release();
		else
			press();
	}
	private void handleClick()
	{
		if ( !enabled )		return;
		if ( !pressed )		return;
		CommandPanel	p	= getBoard().getCommandPanel();
		if ( p == null )	return;
		TextShadow	n	= (TextShadow)getSpec();
		if ( n.headStyle != null )
		{
			PooledString	v	= p.getValue( n.headStyle );
			// headStyle is checked before tailStyle, and when it fires the method returns, so
			// tailStyle is not checked on that tick.
			if ( v != null && v.equals( ButtonState.VARIABLE__BUTTON__TRUE ) )
			{
				// The variable is reset to false first, so the next tick does not act on it again.
				p.setValue( n.headStyle, ButtonState.VARIABLE__BUTTON__FALSE );
				release();

				boolean b	= true;
				// In a restricted config with a locked board, navigation is skipped and the app
				// exits directly.
				if ( Config.RESTRICTED && getBoard().isLocked() )
					b	= false;
				if ( b )
				{
					BubbleStyle	nb	= getBoard().getBubbleStyle();
					if ( nb.exitTarget != null )
					{
						((AppletSurface)parent.getService(AppletSurface.lockKey)).navigate( nb.exitTarget, parent.shouldContinue() );
						// After navigating, exitApp is skipped when shouldContinue is false.
						if ( !parent.shouldContinue() )
							return	;
					}
				}

				parent.exitApp();
				return	;
			}
		}
		if ( n.tailStyle != null )
		{
			PooledString	v	= p.getValue( n.tailStyle );
			if ( v != null && v.equals( ButtonState.VARIABLE__BUTTON__TRUE ) )
				release();
		}
	}

	// Data

	protected void onSourceAttached( SceneBase source )
	{
		super.onSourceAttached( source );

		if ( !(source instanceof TextShadow) )
			throw	new	RuntimeException( unscramble("") + source );
	}

	// Page callbacks

	protected void	onActivate()
	{
		load();
	}
	public void	onTick( int ms )
	{
		handleClick();
	}

	// ElementListener interface

	public void	onEntityActivated( CardSprite e )
	{
		// Events for any key other than the bound one are ignored.
		if (e.getKey().equals(binding))
			syncState();
	}
	public void	onEntityChanged( CardSprite e ) {}
	public void	onEntityRemoved( CardSprite e )
	{
		if (e.getKey().equals(binding))
		{
			// Frees and clears the key, so later state changes skip the element lookup.
			binding.delete();
			binding	=	null;
		}
	}

	// Factory

	public	static	ToggleWidget	obtain()
	{
		return	(ToggleWidget)pool.acquire();
	}
	public	void					delete()
	{
		pool.release( this );
	}

    @Override
	public	void	reuse()
	{
    	super.reuse();
		// Pooled instances start enabled, unpressed and not highlighted.
		enabled	=	true;
		pressed	=	false;
		highlighted	=	false;
	}
    @Override
	public	void	recycle()
	{
		// Unbinding runs before the base class recycles, so the element is detached and the key
		// freed.
		unbind();
		super.recycle();
	}

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError, so callers handle no checked
     * exception.
     */
    static Class loadClass( String className )
    {
        try
        {
            Class wrapperClass = Class.forName( className );
            return wrapperClass;
        }
        catch ( ClassNotFoundException cnfe )
        {
            throw new NoClassDefFoundError( cnfe.getMessage() );
        }
    }

	// Decodes an encoded string by XOR with a repeating five-value key.
	private static String unscramble( String s )
	{
		char[]	cs		= s.toCharArray();
		int		length	= cs.length;
		int		i		= 0;
		// Same XOR routine as in ProgressWidget, but with different key values per index mod 5;
		// running it twice returns the input.
		while (i < length)
		{
			int	key;
			switch ( i % 5 )
			{
				case 0:		key	= 79;	break;
				case 1:		key	= 1;	break;
				case 2:		key	= 99;	break;
				case 3:		key	= 37;	break;
				default:	key	= 114;	break;
			}
			cs[i]	= (char)( cs[i] ^ key );
			i++;
		}
		return new String( cs );
	}
}
