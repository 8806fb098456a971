/*
 * Plugs the form designer into the toolbox: onStart registers data object type 12, attaches the
 * REST, editor and main page routes, extracts bundled images and scripts, and reads the bundled
 * settings file that supplies the plugin ID, title, URL, image and descriptions. Those values fill
 * a menu entry whose validity checkLicense sets before the entry is added to the menu. onStop
 * undoes this by detaching the three resource classes and removing the menu entry by plugin ID.
 * checkLicense and isTrial rely on the toolbox instance and menu entry that onStart stores, so
 * onStart must run first.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.formdesign;

import ch.telrivik.tbx.idm.toolbox.MenuEntry;
import ch.telrivik.tbx.idm.toolbox.PluginImpl;
import ch.telrivik.tbx.idm.toolbox.Settings;
import ch.telrivik.tbx.idm.toolbox.ToolBox;
import ch.telrivik.tbx.idm.toolbox.database.DataAccessObject;
import ch.telrivik.tbx.idm.toolbox.general.ServerResourceExtract;
import ch.telrivik.tbx.idm.toolbox.license.License;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * FormDesign Plug-In
 */
public class FormDesign extends PluginImpl {

  /**
   * Null until onStart casts and stores the toolbox passed in; onStop and checkLicense dereference
   * it.
   */
  private ToolBox  oInstance        = null;
  private Settings settings         = new Settings();
  private Properties config = null;

  /**
   * Constructor
   */
  public FormDesign() {
    // Marks the plugin free with no trial period, so checkLicense validates the menu entry without
    // asking the license manager.
    bIsFree = true;
    iTrialPeriod = 0;
  }

  @Override
  public void onStart( Object oInstance ) {
    // The type name registered here is what FormDesignRestlet resolves back to a number when
    // saving a design.
    DataAccessObject.getInstance().addDataObjectType( 12, "TYPE_DESIGN_FORM", "Form Design" );

    this.oInstance = (ToolBox) oInstance;

    // The route with the {defnr} variable serves reads and deletes of one stored design; the bare
    // route gives defnr 0 and is used for saves.
    this.oInstance.getRouter().attach( "/FormDesign/{defnr}", FormDesignRestlet.class );
    this.oInstance.getRouter().attach( "/FormDesign", FormDesignRestlet.class );
    this.oInstance.getRouter().attach( "/formdesigneditor.js", EditorResource.class );

    // Extract module images
    ServerResourceExtract.Extract( FormDesign.class, "resources/images/add.png" );
    ServerResourceExtract.Extract( FormDesign.class, "resources/images/copy2.png" );
    ServerResourceExtract.Extract( FormDesign.class, "resources/images/del.png" );
    ServerResourceExtract.Extract( FormDesign.class, "resources/images/edit.png" );
    ServerResourceExtract.Extract( FormDesign.class, "resources/images/export.png" );
    ServerResourceExtract.Extract( FormDesign.class, "resources/images/gen.png" );
    ServerResourceExtract.Extract( FormDesign.class, "resources/images/help.png" );
    ServerResourceExtract.Extract( FormDesign.class, "resources/images/show.png" );
    ServerResourceExtract.Extract( FormDesign.class, "resources/images/blank.gif" );
    ServerResourceExtract.Extract( FormDesign.class, "resources/images/formdesign/choose.gif" );
    ServerResourceExtract.Extract( FormDesign.class, "resources/images/formdesign/datatable.png" );
    ServerResourceExtract.Extract( FormDesign.class, "resources/images/formdesign/delete.gif" );
    ServerResourceExtract.Extract( FormDesign.class, "resources/images/formdesign/lupe.gif" );
    ServerResourceExtract.Extract( FormDesign.class, "resources/images/formdesign/rightleft.png" );
    ServerResourceExtract.Extract( FormDesign.class, "resources/images/formdesign/rubber.gif" );

    // Extract the module script
    ServerResourceExtract.Extract( FormDesign.class, "resources/formdesign.js" );
    
    // get module settings
    ServerResourceExtract.Extract( FormDesign.class, "resources/formdesigner_settings.yml" );
    // Reads the settings file extracted just above; its keys drive the plugin ID, name, image,
    // route and menu texts below.
    config = settings.getSettings("resources/formdesigner_settings.yml");
    sPluginID = config.getProperty("moduleID");
    sName = config.getProperty("title");
    // The image name only becomes known from the settings, so it is extracted after they are read.
    ServerResourceExtract.Extract( FormDesign.class, "resources/images/" + config.getProperty("img") );
    
    this.oInstance.getRouter().attach( "/" + config.getProperty("url"), 
    		MainResource.class );

    // Menu entry
    oMenuEntry = new MenuEntry();
    oMenuEntry.setlValidTill( 11L );
    oMenuEntry.setModuleID( sPluginID );
    oMenuEntry.setTitle( sName );
    oMenuEntry.setUrl( config.getProperty("url") );
    oMenuEntry.setImage( config.getProperty("img") );
    oMenuEntry.setShortDesc( config.getProperty("shortDesc") );
    oMenuEntry.setLongDesc( config.getProperty("longDesc") );
    oMenuEntry.setsKeyCrypt( config.getProperty("keyCrypt") );
    // Must follow the creation of the menu entry, because checkLicense writes to it. It also runs
    // before AddEntry, so the entry is added with its validity already set.
    checkLicense();
    this.oInstance.getMenu().AddEntry( oMenuEntry );
  }

  @Override
  public void onStop() {
    // Detaching by class drops both FormDesign routes attached in onStart.
    oInstance.getRouter().detach( FormDesignRestlet.class );
    oInstance.getRouter().detach( EditorResource.class );
    oInstance.getRouter().detach( MainResource.class );
    oInstance.getMenu().DelEntry( sPluginID );
  }

  @Override
  public boolean checkLicense() {
    // Starts invalid, so any path that does not reach setValid(true) leaves the entry disabled.
    oMenuEntry.setValid(false);
    if ( bIsFree ) {
      oMenuEntry.setValid( true );
    }
    else {
      // A missing license manager or any lookup failure is swallowed and leaves the entry invalid.
      try {
        License oLicense = oInstance.getLicenseManager().getLicense( sPluginID ); 
        if ( oLicense != null ) {
          String sValidTo = oLicense.sValidTo;
          DateFormat df = new SimpleDateFormat( "yyyyMMdd" );
          try {
            Date oDate = df.parse( sValidTo );
            // The yyyyMMdd value parses to midnight at the start of that day, so on its last day
            // the license already counts as expired.
            if ( oDate.after( new Date() ) ) {
              oMenuEntry.setValid( true );
            }
          }
          catch( ParseException e ) {
            if( ToolBox.COMPILE_WITH_DEBUG )e.printStackTrace();
          }
        }
      }
      catch ( Exception e ) {
      }
    }
    return oMenuEntry.isValid();
  }

  @Override
  public boolean isTrial() {
    // Stays false when no license exists, because reading bTrial from a null license throws and
    // the exception is swallowed.
    boolean bIsTrial = false;
    try {
      bIsTrial = oInstance.getLicenseManager().getLicense( sPluginID ).bTrial;

    }
    catch ( Exception e ) {
    }
    return bIsTrial;
  }
}
