package app.ui;

import app.applet.BoundElement;
import app.applet.Config;
import app.applet.ElementListener;
import app.applet.binding.ElementBinding;
import app.page.PageListener;
import app.page.Pausable;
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
public class ToggleWidget extends BaseView implements PageListener, Pausable, ElementListener
{
	private	static				TrackedPool					pool		=new TrackedPool( ToggleWidget.poolClass==null?ToggleWidget.poolClass=loadClass(unscramble("")):ToggleWidget.poolClass);
	private	PooledString		binding	= null;
	private	boolean				enabled;
	private	boolean				pressed;
	private	boolean				highlighted;

	// Loading

	public void	load()
	{
		unbind();
		TextShadow p	=	(TextShadow)getData();
		if ( p.headPath !=	null )
		{
			BoundMember	m	= p.headPath.resolve();
			if ( !(m instanceof ElementBinding) )
				throw	new	RuntimeException( unscramble("") + m);
			binding				=	m.getKey().copy();
			BoundElement	e	=	(BoundElement)handles.acquireElement((ElementBinding)m);
			if (e!=null)
			{
				e.addListener( this );
				e.setEnabled( enabled );
				e.setPressed( pressed );
				e.setHighlighted( highlighted );
			}
		}
	}
	public void	unbind()
	{
		if (binding!=null)
		{
			BoundElement	e	= (BoundElement)handles.findElement( binding );
			if (e!=null)
			{
				e.removeListener( this );
				handles.releaseElement( e );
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
			BoundElement	e	= (BoundElement)handles.findElement( binding );
			if (e!=null)
				e.setEnabled(true);
		}
	}
	public void disable()
	{
		if ( !enabled )		return;
		enabled	=	false;
		release();
		if (binding!=null)
		{
			BoundElement	e	= (BoundElement)handles.findElement( binding );
			if (e!=null)
				e.setEnabled(false);
		}
	}
	public void	press()
	{
		if ( !enabled )		return;
		if ( pressed )		return;
		pressed	=	true;
		getWidget().updateInset();
		if (binding!=null)
		{
			BoundElement	e	= (BoundElement)handles.findElement( binding );
			if (e!=null)
				e.setPressed(true);
		}
		CommandPanel	p	= getWidget().updateScale();
		if ( p != null )
		{
			TextShadow	n	= (TextShadow)getData();
			if ( n.tailPath != null )
			{
				p.getValue( n.tailPath );
				p.show();
			}
		}
	}
	public void	release()
	{
		if ( !enabled )		return;
		if ( !pressed )		return;
		pressed	=	false;
		getWidget().getFlipDuration();
		CommandPanel	p	= getWidget().updateScale();
		if ( p != null )
		{
			p.close();
			p.hide();
		}
		if (binding!=null)
		{
			BoundElement	e	= (BoundElement)handles.findElement( binding );
			if (e!=null)
				e.setPressed(false);
		}
	}
	public void	setHighlighted( boolean v )
	{
		highlighted	=	v;
		if (binding!=null)
		{
			BoundElement	e	= (BoundElement)handles.findElement( binding );
			if (e!=null)
				e.setHighlighted(v);
		}
	}
	private void syncState()
	{
		if ( !enabled )		return;
		getWidget().onToggle();
		if ( pressed )
			release();
		else
			press();
	}
	private void handleClick()
	{
		if ( !enabled )		return;
		if ( !pressed )		return;
		CommandPanel	p	= getWidget().updateScale();
		if ( p == null )	return;
		TextShadow	n	= (TextShadow)getData();
		if ( n.headStyle != null )
		{
			PooledString	v	= p.getValue( n.headStyle );
			if ( v != null && v.equals( ButtonState.VARIABLE__BUTTON__TRUE ) )
			{
				p.setValue( n.headStyle, ButtonState.VARIABLE__BUTTON__FALSE );
				release();

				boolean b	= true;
				if ( Config.RESTRICTED && handles.getSession().isLocked() )
					b	= false;
				if ( b )
				{
					BubbleStyle	nb	= getWidget().getBackNode();
					if ( nb.exitTarget != null )
					{
						((AppletSurface)handles.findApplet(AppletSurface.TYPE)).open( nb.exitTarget, handles.shouldContinue() );
						if ( !handles.shouldContinue() )
							return	;
					}
				}

				handles.finish();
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

	protected void applyData( SceneBase source )
	{
		super.applyData( source );

		if ( !(source instanceof TextShadow) )
			throw	new	RuntimeException( unscramble("") + source );
		TextShadow	data	= (TextShadow)source;
	}

	// Page callbacks

	public void	onAttach()
	{
		load();
	}
	public void	onTick( int ms )
	{
		handleClick();
	}
	public void	onClear() {}

	// ElementListener interface

	public void	onBindingReady( BoundElement e )
	{
		if (e.getId().equals(binding))
			syncState();
	}
	public void	onBindingAdded( BoundElement e ) {}
	public void	onBindingLost( BoundElement e )
	{
		if (e.getId().equals(binding))
		{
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
		enabled	=	true;
		pressed	=	false;
		highlighted	=	false;
	}
    @Override
	public	void	recycle()
	{
		unbind();
		super.recycle();
	}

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
    private static Class poolClass;

	// Decodes an encoded string by XOR with a repeating five-value key.
	private static String unscramble( String s )
	{
		char[]	cs		= s.toCharArray();
		int		length	= cs.length;
		int		i		= 0;
		do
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
		while ( i < length );
		return new String( cs );
	}
}
