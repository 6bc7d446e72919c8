/*
 * Holds the launch page records as a plain data holder: the outer object keeps a list of
 * LaunchPageDetail entries, and each entry carries its own list of LaunchPageFiles along with a
 * page size, a use flag and a version. LaunchPageDetail and LaunchPageFiles are non-static inner
 * classes, so each instance belongs to an instance of the class that encloses it.
 */
package com.dalrivo.smarthelmet.bean;

import java.util.ArrayList;

public class LaunchPageData {


    private ArrayList<LaunchPageDetail> records;

    public ArrayList<LaunchPageDetail> getRecords() {
        return records;
    }

    public void setRecords(ArrayList<LaunchPageDetail> records) {
        this.records = records;
    }

    public class LaunchPageDetail {

        private ArrayList<LaunchPageFiles> files;
        private int pageSize;
        private String isUse;
        private float launchPageVersion;

        public ArrayList<LaunchPageFiles> getFiles() {
            return files;
        }

        public void setFiles(ArrayList<LaunchPageFiles> files) {
            this.files = files;
        }

        public int getPageSize() {
            return pageSize;
        }

        public String getIsUse() {
            return isUse;
        }

        /**
         * Returns true only when isUse is exactly "1"; "0", any other text or null gives false,
         * and calling equals on the literal keeps a null isUse from throwing.
         */
        public boolean isUsed(){
            return "1".equals(isUse);
        }

        public float getLaunchPageVersion() {
            return launchPageVersion;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setIsUse(String isUse) {
            this.isUse = isUse;
        }

        public void setLaunchPageVersion(float launchPageVersion) {
            this.launchPageVersion = launchPageVersion;
        }

        public class LaunchPageFiles {

            private String s3Key;

            public String getS3Key() {
                return s3Key;
            }

            public void setS3Key(String s3Key) {
                this.s3Key = s3Key;
            }
        }
    }
}
