/*
 * Builds a character trie of words and returns up to a given number of stored words under a
 * prefix, shallowest first. A node that ends a word holds the whole word in item; an empty item
 * marks a node that only passes through.
 */
package com.velnodor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

//simple trie implementation
class Trie{
    private TrieNode root;

    Trie() {
        this.root = new TrieNode();
    }
    //inserts word into trie
    void insert(String word) {
        TrieNode current = root;
        for (char l: word.toCharArray()) {
            if(current.children.get(l) == null){
                current.children.put(l, new TrieNode());
            }
            current = current.children.get(l);
        }
        // Inserting the same word twice changes nothing, and an empty word is never returned,
        // since the root's item stays empty.
        current.item = word;
    }
    //inserts each word in list into trie
    void insert(ArrayList<String> dict){
        for (String word: dict) {
            insert(word);
        }
    }
    //returns words that start with prefix, breadth first, stopping once range words are found
    ArrayList<String> startsWith(String prefix,int range)
    {
        ArrayList<String> result = new ArrayList<>();
        TrieNode current = root;
        for (char l: prefix.toCharArray()) {
            if (current.children.get(l) == null){
                return result;
            }
            current = current.children.get(l);
        }
        Queue<TrieNode> queue = new LinkedList<>();
        queue.add(current);
        while(!queue.isEmpty()){
            current = queue.remove();
            // Example: with car, cart and cat stored, prefix ca and range 2 give [car, cat]. Both
            // sit one level below the prefix node and siblings come out in character order, so
            // cart is never reached.
            if (!current.item.isEmpty()){
                result.add(current.item);
                if (result.size() >= range) {
                    return result;
                }
            }
            queue.addAll(current.children.values());
        }
        return result;
    }
}
