// Stand-in for Expo's Record marker interface (Expo's module classes are not served as a Maven package).
package expo.modules.kotlin.records

interface Record
