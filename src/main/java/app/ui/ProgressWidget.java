/*
 * Drives a count indicator and a frame-based fill bar from page callbacks. onActivate calls load,
 * which first releases any earlier nodes, then resolves the frame, the indicator template and the
 * bar from the ShapeShadow spec and hides them. Each onTick runs updateLevel, which reads the
 * board controller's active count and creates or updates a text indicator, then updateFill, which
 * brings the bar's visibility in line with the fill flag. setFill and resetFill change the fill
 * state between ticks, and while fill is enabled the frame and indicator are hidden.
 */
package app.ui;

import app.net.Actor;
import app.net.PageLayout;
import app.core.PageListener;
import app.pool2.ShapeShadow;
import app.scene.SceneBase;
import neat.pool.PooledString;
import neat.pool.TextFactory;
import neat.system.TrackedPool;
import neat.system.graphics.renderer.Canvas;

/**
 * Progress display with an optional numeric indicator and a fill bar.
 *
 * The indicator shows the current count, clamped to 999, and is hidden
 * while the fill bar is shown.
 */
public class ProgressWidget extends BaseView implements PageListener
{
	/**
	 * Shared pool behind obtain and delete.
	 */
	private	static				TrackedPool					pool		= new TrackedPool( ProgressWidget.class );
	private	Canvas				frame		= null;
	private	Actor				template	= null;
	private	Canvas				bar			= null;
	private	boolean				active;
	private	int					lastLevel;
	private	PageLayout			indicator	= null;
	private	boolean				fillEnabled;
	private	int					lastFill;

	public void load()
	{
		// Releasing first lets load run again on a later activation without holding nodes from the
		// previous load.
		release();
		ShapeShadow	n	= (ShapeShadow)getSpec();
		if ( n.clipPath !=	null )
		{
			frame		=	parent.getCanvasNode( n.clipPath );
			if (frame==null)	throw	new	RuntimeException( unscramble("") + n.clipPath );
			frame.setVisible(false);
		}
		if ( n.strokePath !=	null )
		{
			template	=	parent.createActor( n.strokePath );
			if (template==null)	throw	new	RuntimeException( unscramble("") + n.strokePath );
		}
		if ( n.maskPath !=	null )
		{
			bar			=	parent.getCanvasNode( n.maskPath );
			if (bar==null)	throw	new	RuntimeException( unscramble("") + n.maskPath );
			bar.setVisible(false);
		}
		// Spec checks run after the nodes are resolved; a negative origin or a non-positive fill
		// or stroke mode aborts with a RuntimeException that includes the spec.
		if (n.originX <0 || n.originY <0 || n.fillMode <=0 || n.strokeMode <=0)	throw	new	RuntimeException( unscramble("") + n );
	}
	public void release()
	{
		// resetAll runs before the node fields are cleared, so resetState can still hide the frame
		// and release the indicator.
		resetAll();
		if (frame!=null)
		{
			parent.removeText( frame );
			frame	=	null;
		}
		if (template!=null)
		{
			parent.releaseActor( template );
			template	=	null;
		}
		if (bar!=null)
		{
			parent.removeText( bar );
			bar		=	null;
		}
	}

	// State

	private void resetState()
	{
		active		=	false;
		// Setting -1 makes the next updateLevel that sees a count rewrite the indicator text.
		lastLevel	=	-1;
		if (frame!=null)
			frame.setVisible(false);
		if (indicator!=null)
		{
			indicator.release( parent );
			indicator	=	null;
		}
	}
	private boolean isActive()
	{
		// The fill bar wins: while fill is enabled the count display counts as inactive, even if a
		// count exists.
		return isFillEnabled() ? false : active;
	}
	private void updateLevel( int ms )
	{
		if ( frame == null )							return;
		if ( template == null )							return;
		// -1 means there is no controller; counts of 1000 or more are capped, so 1234 is shown as
		// 999.
		int			l	= -1;
		BoardSpriteController	p	= getBoard().getBoardController();
		if ( p != null )
		{
			l	= p.getActiveCount();
			if ( l >= 1000 )
				l	= 999;
		}
		// When the controller goes away, the indicator is released, and the next count builds a
		// new one.
		if ( active && l == -1 )
		{
			resetState();
			return;
		}
		if ( !active && l >= 0 )
		{
			active		=	true;
			lastLevel	=	-1;
			frame.setVisible(true);
		}

		// Text is rebuilt only when the level changes, and the pooled string is deleted once it
		// has been committed.
		if ( lastLevel != l )
		{
			lastLevel	=	l;
			if ( indicator == null )
			{
				indicator	=	template.createNode( parent );
				ShapeShadow					n	= (ShapeShadow)getSpec();
				// The indicator sits to the right of the frame, offset by n.opacity, at originY
				// plus indicatorOffsetY.
				indicator.setPosition( parent, frame.getX()+frame.getWidth()+n.opacity, n.originY+n.indicatorOffsetY );
				indicator.setVisible( parent, true );
			}
			PooledString	s	= TextFactory.fromInt( lastLevel );
			indicator.setText( parent, s);
			indicator.commit( parent );
			s.delete();
		}

		// Visibility follows isActive on every tick, so enabling fill hides both the frame and the
		// indicator on the next tick.
		boolean	b	= isActive();
		if ( frame.isVisible() != b )
		{
			frame.setVisible( b );
			if ( !b )
				indicator.setVisible( parent, false );
			else
				indicator.setVisible( parent, true );
		}
	}

	// Fill

	public void resetFill()
	{
		fillEnabled	=	false;
		lastFill	=	-1;
		if (bar!=null)
			bar.setVisible(false);
	}
	public void	setFill( int l )
	{
		// Any negative level turns fill off, while a level at or past the bar's frame count is
		// ignored and leaves the state unchanged.
		if ( l < 0 )
		{
			resetFill();
			return;
		}
		if (bar!=null)
    		if ( l >= bar.getFrameCount() )
    			return;
		fillEnabled	=	true;
		if (bar!=null)
			bar.setFrame( l );
		if (bar!=null)
			bar.setVisible( isFillEnabled() );
	}
	private boolean		isFillEnabled()
	{
		return fillEnabled;
	}
	private void	updateFill( int ms )
	{
		if (bar==null)	return;
		boolean	b	= isFillEnabled();
		if ( bar.isVisible() != b )
			bar.setVisible(b);
	}

	// Accessor

	Canvas	getBar()
	{
		return bar;
	}

	// Node

	public void	resetAll()
	{
		resetState();
		resetFill();
	}
	public void	stop()
	{
		resetAll();
	}

	// Data

	protected void onSourceAttached( SceneBase source )
	{
		super.onSourceAttached( source );

		if ( !(source instanceof ShapeShadow) )
			throw	new	RuntimeException( unscramble("") + source );
	}

	// Page callbacks

	public void	onActivate()
	{
		load();
	}
	public void	onTick( int ms )
	{
		updateLevel( ms );
		updateFill( ms );
	}
	public void	onClear() {}

	// Factory

	public	static	ProgressWidget	obtain()
	{
		return	(ProgressWidget)pool.acquire();
	}
	public	void					delete()
	{
		// Returns this instance to the shared pool, so the caller must not use it afterwards.
		pool.release( this );
	}

    @Override
	public	void	reuse()
	{
    	super.reuse();
		active		=	false;
		fillEnabled	=	false;
	}
    @Override
	public	void	recycle()
	{
		// Scene nodes are released before the base class recycles the instance.
		release();
		super.recycle();
	}

    /**
     * Wraps the checked ClassNotFoundException in the unchecked NoClassDefFoundError, so callers
     * need no try block.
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
		// Each character is XORed with a key picked by its index mod 5, so applying the routine
		// twice gives back the input.
		char[]	cs		= s.toCharArray();
		int		length	= cs.length;
		for ( int i = 0; i < length; i++ )
		{
			int	key;
			switch ( i % 5 )
			{
				case 0:		key	= 127;	break;
				case 1:		key	= 12;	break;
				case 2:		key	= 62;	break;
				case 3:		key	= 83;	break;
				default:	key	= 61;	break;
			}
			cs[i]	= (char)( cs[i] ^ key );
		}
		return new String( cs );
	}
}
