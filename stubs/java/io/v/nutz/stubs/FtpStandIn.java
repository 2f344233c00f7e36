/*
 * FTP stand-in: the platform keeps files on an FTP server. This starts Apache FtpServer on the
 * loopback address, serving the folder `ftpstub.root` with the account of the app's ftp.* settings,
 * then starts the program. Start the program through this class to have both.
 */
package io.v.nutz.stubs;

import io.v.nutz.MainLauncher;

import java.io.File;
import java.util.List;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.nutz.ioc.impl.PropertiesProxy;

public class FtpStandIn {

    public static void start() throws FtpException {
        PropertiesProxy conf = new PropertiesProxy("application.properties");
        File root = new File(conf.get("ftpstub.root"));
        root.mkdirs();
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress(conf.get("ftp.host"));
        listenerFactory.setPort(conf.getInt("ftp.port"));
        serverFactory.addListener("default", listenerFactory.createListener());
        BaseUser user = new BaseUser();
        user.setName(conf.get("ftp.username"));
        user.setPassword(conf.get("ftp.password"));
        user.setHomeDirectory(root.getAbsolutePath());
        user.setAuthorities(List.of(new WritePermission()));
        serverFactory.getUserManager().save(user);
        serverFactory.createServer().start();
    }

    public static void main(String[] args) throws FtpException {
        start();
        MainLauncher.main(args);
    }
}
