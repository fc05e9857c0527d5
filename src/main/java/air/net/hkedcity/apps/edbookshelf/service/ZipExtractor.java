package air.net.hkedcity.apps.edbookshelf.service;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts a zip file into a sibling folder named after the zip without its extension. All work
 * happens in the constructor, which throws when an entry cannot be read or written.
 */
class ZipExtractor {
    public ZipExtractor(String zipFilePathName) throws IOException
    {
        File inputZip=new File(zipFilePathName);
        // The last 4 characters are cut off on the assumption that they are ".zip", e.g.
        // "/a/mathjax.zip" becomes "/a/mathjax".
        String outputDirectoryName=zipFilePathName.substring(0,zipFilePathName.length()-4);
        //inputZip and outputDirectoryName ready

        File zipDstRootDir=new File(outputDirectoryName);
        zipDstRootDir.mkdir();

        ZipFile zf=null;

        try{
            zf= new ZipFile(inputZip);
            Enumeration<? extends ZipEntry> iter=zf.entries();

            while(iter.hasMoreElements()){
                ZipEntry entry=iter.nextElement();
                // Entry names are joined to the output folder as they stand, so ".." segments can
                // resolve outside that folder.
                File target = new File(outputDirectoryName, entry.getName());
                // Parent folders are made for every entry, which covers zips that list no
                // directory entries.
                target.getParentFile().mkdirs();

                if ( !entry.isDirectory() )
                {
                    int size;
                    byte[] buffer=new byte[1024];
                    try (BufferedInputStream is= new BufferedInputStream(zf.getInputStream (entry));
                         BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(target), 1024)) {
                        while((size=is.read(buffer, 0, 1024))!=-1){bos.write(buffer, 0, size);}
                    }
                }
            }
        }finally{
            if(zf!=null){
                try {
                    zf.close();
                }catch (IOException e) {}
            }
        }
    }

}
