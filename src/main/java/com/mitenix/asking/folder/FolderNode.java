/*
 * In-memory tree of folder ids, used to delete a folder hierarchy. buildTree reads child ids from
 * the database recursively, and deleteTree walks the result bottom-up, removing each folder's
 * surveys with their files and then the folder row.
 */
package com.mitenix.asking.folder;

import com.mitenix.asking.SurveyType;
import com.mitenix.asking.database.SurveyDatabase2;

import java.util.ArrayList;

public class FolderNode {

    private ArrayList<FolderNode> children;

    public long folderId;

    public FolderNode(FolderNode parent, long folderId){
        this.folderId = folderId;
        this.children = new ArrayList<FolderNode>();
    }

    /**
     * Post-order: every descendant is removed before this node's own surveys and folder row.
     */
    public static void deleteTree(FolderNode node, SurveyType surveyType, SurveyDatabase2 database) {
        for(int i = 0; i < node.children.size(); i++) {
            deleteTree(node.children.get(i), surveyType,database);
        }
        //delete files and remove surveys (tables)
        ArrayList<String> surveyids = database.getSurveyIdsByParent(node.folderId);

        for (int i = 0; i < surveyids.size(); i++) {
            String surveyid = surveyids.get(i);
            database.deleteSurveyWithFiles(surveyid, surveyType);
        }
        //remove folder
        database.deleteFolder(node.folderId);
    }

    /**
     * A folder with no child ids becomes a leaf. The parent argument is passed down the recursion
     * but not stored.
     */
    public static FolderNode buildTree(FolderNode parent, long folderId,SurveyDatabase2 database){
        FolderNode node = new FolderNode(parent, folderId);

        ArrayList<Number> sub = database.getFolderIdsByParent(folderId);

        for (int i = 0; i < sub.size(); i++) {
            FolderNode child = buildTree(node, sub.get(i).longValue(), database);
            node.children.add(child);
        }
        return node;
    }
}
