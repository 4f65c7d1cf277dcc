// Stand-in for Expo modules core's records: a class whose @Field properties JS passes as an object.
package expo.modules.kotlin.records

interface Record

annotation class Field
