/*
 * Copies one driver's stored documentation fields from a JDODriver into a single Properties entry
 * and passes the resulting list to DriverParser.ParseDriver, returning its string. The property
 * keys written here are the same keys DriverEntry reads back.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.driverdocu.gendocu.driver;

import ch.telrivik.tbx.idm.toolbox.database.JDODriver;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

public class DriverDoku {
    /**
     * Static and replaced at the start of each work call, so after a call it holds only the entry
     * built by that call.
     */
    private static ArrayList<Properties> driverlist = null;
    public static String[] attrIDs={"cn","DirXML-JavaModule","DirXML-ShimConfigInfo","DirXML-ShimAuthID"
            ,"DirXML-ShimAuthServer","DirXML-DriverFilter"};

    public DriverDoku() {

    }


    public String work(JDODriver jdo,String driverobjid) {
        DriverDoku.driverlist = new ArrayList<>();
        // Relative path, so the folder is created under the process's working directory.
        File f= new File("download");
        if(!f.exists())
            f.mkdir();
        try
        {

            // Properties rejects null values with a NullPointerException; a null from any getter
            // is caught below, and ParseDriver then receives an empty list.
            Properties aent=new Properties();
            aent.setProperty("cn",jdo.getCN());
            aent.setProperty("DirXML-DriverFilter",jdo.getDriverFilter());
            aent.setProperty("driver-attrs",jdo.getDriverAttrs());
            aent.setProperty("driver-infos",jdo.getDriverInfos());
            aent.setProperty("driver-classes",jdo.getDriverClasses());
            aent.setProperty("driver-events",jdo.getDriverEvents());
            // The only value not taken from jdo; it is the id the caller passes in.
            aent.setProperty("driveruid",driverobjid);
            aent.setProperty("mapping",jdo.getDriverMapping());
            DriverDoku.driverlist.add(aent);

        }catch(Exception e)
        {
            e.printStackTrace();
        }

        return DriverParser.ParseDriver(DriverDoku.driverlist);
    }

}
